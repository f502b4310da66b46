package com.melnozo.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value captures no state, so one shared instance serves every call site and recomposition.
 * The new-link card uses them. Its removal texts are an older wording that leaves out the server's
 * part, so RemoveCard uses [TabTexts].
 */
object SetupTexts {
    internal val linkFieldLabel: @Composable () -> Unit = {
        Text(text = "Phone link")
    }
    internal val linkFieldPlaceholder: @Composable () -> Unit = {
        Text(text = "Paste the link here")
    }
    /**
     * The RowScope receiver fits these labels to content slots that lay out in a row.
     */
    internal val setupPasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Paste")
    }
    internal val setupScanLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Scan QR code")
    }
    /**
     * Indigo marks starting over; the Remove labels use XG.maroon.
     */
    internal val newLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Set up with a new link",
            color = XG.indigo,
        )
    }
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = XG.maroon,
        )
    }
    internal val newLinkFieldLabel: @Composable () -> Unit = {
        Text(text = "New setup link")
    }
    internal val pasteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Paste")
    }
    internal val scanLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Scan")
    }
    internal val useLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Use")
    }
    internal val removeTitle: @Composable () -> Unit = {
        Text(text = "Remove the VPN from this phone?")
    }
    /**
     * Keep this text in step with what removal actually does.
     */
    internal val removeText: @Composable () -> Unit = {
        Text(text = "The VPN switches off and its keys are deleted from this phone. To use it again you need a new setup link.")
    }
    internal val removeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = XG.maroon,
        )
    }
    internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
