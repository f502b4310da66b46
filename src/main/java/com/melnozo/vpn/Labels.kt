/*
 * Holds fixed label and button texts as file-level composable lambdas, so each one is built once
 * and every caller passes the same instance.
 */
package com.melnozo.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Lambdas typed () -> Unit take no receiver, which fits label slots such as a text field's label.
 */
internal val planGbLabel: @Composable () -> Unit = @Composable {
        Text(text = "Plan (GB)")
    }

internal val renewsOnDayLabel: @Composable () -> Unit = @Composable {
        Text(text = "Renews on day")
    }

/**
 * The RowScope receiver fits the content slot of Material 3 buttons, which lay their content out
 * in a row.
 */
internal val saveButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

/**
 * Tinted with XG.maroon, the same as removeTextButtonContent below.
 */
internal val removeOutlinedButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = XG.maroon)
    }

internal val refreshTextButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Refresh",
            color = XG.indigo,
            fontWeight = FontWeight.Bold
        )
    }

internal val removeTextButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remove", color = XG.maroon)
    }

internal val bypassAppsLabel: @Composable () -> Unit = @Composable {
        Text(text = "Apps that bypass the VPN")
    }

/**
 * Indigo and bold like the refresh action, unlike the plain saveButtonContent above.
 */
internal val saveTextButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save", color = XG.indigo, fontWeight = FontWeight.Bold)
    }

/**
 * Has no color set, so it keeps the theme's default text color.
 */
internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

internal val wrongReasonLabel: @Composable () -> Unit = @Composable {
        Text(text = "What went wrong? (optional)")
    }
