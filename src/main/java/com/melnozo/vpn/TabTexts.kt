/*
 * Holds fixed composable lambdas that draw the text for buttons and confirmation dialogs: refresh,
 * use, paste, scan, remove, uninstall, clear history and allow notifications. Each field is built
 * once when the object loads, so every caller gets the same lambda instance. Fields with a
 * RowScope receiver fit button content slots, and plain ones fit slots such as dialog titles and
 * bodies. Destructive actions are coloured XG.maroon, and prompts that invite an action use
 * XG.indigo.
 */
package com.melnozo.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable content for the buttons and dialogs of the tabs.
internal object TabTexts {
    /**
     * Bold indigo sets this label apart from the plain-weight labels, and only the notifications
     * prompt at the end shares the style.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = { Text(text = "Refresh", color = XG.indigo, fontWeight = FontWeight.Bold) }

    /**
     * Draws nothing, so it can fill a slot that needs a composable but should show no content.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Has no RowScope receiver, so a slot that takes a plain composable can use it.
     */
    internal val gbSuffix: @Composable () -> Unit = { Text(text = "GB") }

    internal val useLabel: @Composable RowScope.() -> Unit = { Text(text = "Use") }

    internal val newLinkLabel: @Composable RowScope.() -> Unit = { Text(text = "Set up with a new link", color = XG.indigo) }

    internal val removeLabel: @Composable RowScope.() -> Unit = { Text(text = "Remove", color = XG.maroon) }

    internal val uninstallLabel: @Composable RowScope.() -> Unit = { Text(text = "Uninstall", color = XG.maroon) }

    internal val newLinkFieldLabel: @Composable () -> Unit = { Text(text = "New setup link") }

    internal val pasteLabel: @Composable RowScope.() -> Unit = { Text(text = "Paste") }

    internal val scanLabel: @Composable RowScope.() -> Unit = { Text(text = "Scan") }

    internal val useLinkLabel: @Composable RowScope.() -> Unit = { Text(text = "Use") }

    /**
     * This title and the body below pair with the maroon Remove and plain Cancel labels that
     * follow to make one removal confirmation.
     */
    internal val removeTitle: @Composable () -> Unit = { Text(text = "Remove the VPN from this phone?") }

    internal val removeText: @Composable () -> Unit = {
        Text(text = "The VPN switches off, the server removes this phone so its keys stop working, and the keys are deleted from this phone. The app stays installed; to use it again you need a new setup link.")
    }

    internal val removeConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = "Remove", color = XG.maroon) }

    internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    internal val clearLabel: @Composable RowScope.() -> Unit = { Text(text = "Clear", color = XG.maroon) }

    /**
     * Pairs with the Clear and Cancel labels just below as a second confirmation, for wiping speed
     * test history.
     */
    internal val clearTitle: @Composable () -> Unit = { Text(text = "Clear the speed test history?") }

    internal val clearConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = "Clear", color = XG.maroon) }

    internal val cancelClearLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = { Text(text = "Allow notifications", color = XG.indigo, fontWeight = FontWeight.Bold) }
}
