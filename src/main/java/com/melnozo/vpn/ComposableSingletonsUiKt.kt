package com.melnozo.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures no state, so one shared instance serves every call site and recomposition.
 * Named after its file: the Compose compiler makes `ComposableSingletons$UiKt` for Ui.kt itself.
 */
object ComposableSingletonsUiKt {
    internal val `lambda$_1781602004`: @Composable () -> Unit = {
        Text(text = "Phone link")
    }
    internal val `lambda$_1058311571`: @Composable () -> Unit = {
        Text(text = "Paste the link here")
    }
    /**
     * The RowScope receiver fits these labels to content slots that lay out in a row.
     */
    internal val `lambda$2070294640`: @Composable RowScope.() -> Unit = {
        Text(text = "Paste")
    }
    internal val `lambda$1023245017`: @Composable RowScope.() -> Unit = {
        Text(text = "Scan QR code")
    }
    /**
     * Indigo marks starting over; the Remove labels use XG.maroon.
     */
    internal val `lambda$_1968403570`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Set up with a new link",
            color = XG.indigo,
        )
    }
    internal val `lambda$647284613`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = XG.maroon,
        )
    }
    internal val `lambda$_164482731`: @Composable () -> Unit = {
        Text(text = "New setup link")
    }
    internal val `lambda$691278481`: @Composable RowScope.() -> Unit = {
        Text(text = "Paste")
    }
    internal val `lambda$_974936760`: @Composable RowScope.() -> Unit = {
        Text(text = "Scan")
    }
    internal val `lambda$361302031`: @Composable RowScope.() -> Unit = {
        Text(text = "Use")
    }
    internal val `lambda$_1158933986`: @Composable () -> Unit = {
        Text(text = "Remove the VPN from this phone?")
    }
    /**
     * Keep this text in step with what removal actually does.
     */
    internal val `lambda$67311805`: @Composable () -> Unit = {
        Text(text = "The VPN switches off and its keys are deleted from this phone. To use it again you need a new setup link.")
    }
    internal val `lambda$_973897659`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = XG.maroon,
        )
    }
    internal val `lambda$1478593923`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
