/*
 * Renders the app's main screen from HomeModel's state flows. Before setup it shows one scrolling
 * setup page; after setup it shows a four-tab shell with an animated page area above a bottom bar.
 * HomeScreen collects the model flows and passes them to the cards, routing settings changes
 * through the guard. The tab index is local saved state, but the model can ask for a tab through
 * requestedTab, and the screen acknowledges that with tabShown. Page, Card, Tile, Chip,
 * SectionTitle and BigButton give every card the same look, and clipboardText feeds the Paste
 * button in SetupCard.
 */
package com.melnozo.vpn

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

// Shared layout primitives + the app shell (pages, bottom bar, cards, buttons).

private val Tabs = listOf(
    TabIcon.Home to "Home",
    TabIcon.Usage to "Usage",
    TabIcon.Limits to "Limits",
    TabIcon.More to "More",
)

/**
 * Collects each model flow in a lifecycle-aware way, so collection pauses while the screen is
 * stopped. The actions passed in (toggle, scan, allow notifications) come from the caller, while
 * everything else is called on the model directly.
 */
@Composable
fun HomeScreen(
    model: HomeModel,
    onToggle: () -> Unit,
    onScan: () -> Unit,
    onAllowNotifications: () -> Unit,
) {
    // ui decides the setup split, the banners and most cards. ledger, live, speeds and prefs feed
    // the usage, limits and plan bands.
    val ui by model.ui.collectAsStateWithLifecycle()
    val ledger by model.ledger.collectAsStateWithLifecycle()
    val live by model.live.collectAsStateWithLifecycle()
    // Only the first entry's ping reaches the home banner, and it is null when the list is empty.
    val speeds by model.speeds.collectAsStateWithLifecycle()
    val prefs by model.prefs.collectAsStateWithLifecycle()
    // The guard wraps each settings change as guard.run(Guarded.Settings, reason) { action }. No
    // settings change calls the model directly.
    val guard = LocalGuard.current
    val context = LocalContext.current

    // Confirm a pending link before using it.
    model.linkToConfirm.collectAsStateWithLifecycle().value?.let {
        // Shown whenever linkToConfirm holds a value. Every way out, including dismissing outside
        // the dialog, calls confirmLink with true or false, so the model always gets an answer for
        // the pending link.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { model.confirmLink(false) },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = { model.confirmLink(true) },
                ) { Text("Use link") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { model.confirmLink(false) }) {
                    Text("Cancel")
                }
            },
            title = { Text("Use this link?", fontWeight = FontWeight.Bold) },
            text = { Text("A VPN link was opened. Use it to set up the VPN on this phone?") },
        )
    }

    // Open the system uninstall screen once the model reports it is ready.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when this composable enters composition and is
        // not restarted on recomposition. Each emission opens the system uninstall screen for this
        // app's own package.
        // PackageDeleteCollector swallows any launch failure, such as no activity handling
        // ACTION_DELETE, so a failed launch does not crash the screen.
        model.uninstallReady.collect(PackageDeleteCollector(context))
    }

    // Both limit callbacks are built once here and passed down, so the Limits tab can only change
    // limits through the guard.
    val onLimit: (Long) -> Unit = { bytes ->
        guard.run(Guarded.Settings, "Change the monthly data limit") { model.setMonthLimit(bytes) }
    }
    val onLimits: (Limits) -> Unit = { limits ->
        guard.run(Guarded.Settings, "Change the data limits") { model.setLocalLimits(limits) }
    }

    // Early return: before setup, the tab state below is never created. When setUp turns true, the
    // tabbed shell composes with tab starting at 0.
    if (!ui.setUp) {
        // There is no bottom bar here, so the page pads for safeDrawing itself. The tabbed shell
        // pads status bars on the page area and navigation bars in BottomBar instead.
        Page(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Header(ui.deviceName)
            Messages(ui, HomeScreenDismissMessages(model))
            ui.update?.let { UpdateCard(it) }
            FoundLinkCard(HomeScreenUseFoundLink(model))
            SetupCard(ui, setup = HomeScreenUseSetupLink(model), onScan = onScan, provision = HomeScreenProvisionNow(model))
            // Passes false because the VPN cannot be on before setup.
            ReadyCard(false)
            Footer()
        }
        return
    }

    // rememberSaveable keeps the selected tab across configuration changes. The indexes 0 to 3
    // follow the order of Tabs: Home, Usage, Limits, More.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Switch to a tab the model asks for, then tell it the tab was shown.
    val requested by model.requestedTab.collectAsStateWithLifecycle()
    // Reruns only when requested changes. Calling tabShown after switching lets the model clear
    // the request; a value equal to the previous one would not retrigger this effect unless it
    // changed in between.
    LaunchedEffect(requested) {
        requested?.let {
            tab = it
            model.tabShown()
        }
    }
    // The page area takes weight 1f, so it fills whatever height remains after BottomBar measures.
    Column(Modifier.fillMaxSize().background(XG.background)) {
        Box(
            modifier = Modifier
                .weight(1f)
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // forward is true when the target index is higher. For example, 0 to 2: the new page
            // slides in from w/5 on the right while the old one slides out to -w/5 on the left.
            // Entry runs 320 ms; exit slides for 240 ms and fades for 200 ms, so the old page
            // clears first.
            AnimatedContent(
                targetState = tab,
                transitionSpec = {
                    val forward = targetState > initialState
                    (slideInHorizontally(tween(320)) { w -> if (forward) w / 5 else -w / 5 } +
                        fadeIn(tween(320))) togetherWith
                        (slideOutHorizontally(tween(240)) { w -> if (forward) -w / 5 else w / 5 } +
                            fadeOut(tween(200)))
                },
                label = "tabs",
            ) { page ->
                Page {
                    // Header and messages are built inside each animated page, so both pages show
                    // them during a transition.
                    Header(ui.deviceName)
                    // The error banner stays hidden on the home tab while the VPN is off.
                    Messages(ui, HomeScreenDismissTabMessages(model), hideError = page == 0 && !ui.on)
                    // Any index above 2 falls through to the More tab.
                    when (page) {
                        0 -> {
                            ui.update?.let { UpdateCard(it) }
                            TopBanner(ui, ledger, live, speeds.firstOrNull()?.ping, onToggle)
                            ReadyCard(ui.on)
                            // The two lambdas jump straight to Limits (2) and Usage (1) by setting
                            // tab, without going through requestedTab.
                            HomeBands(ui, ledger, live, speeds, { tab = 2 }, { tab = 1 })
                            QualityBand(model.quality, ui.on, Modifier.popIn(480))
                            // The plan change goes through the guard like the limit changes.
                            PlanBand(
                                ledger, prefs, { cap, day ->
                                    guard.run(Guarded.Settings, "Change the data plan") { model.setPlan(cap, day) }
                                },
                                Modifier.popIn(540),
                            )
                        }
                        1 -> {
                            UsageTab(ui, ledger, HomeScreenRefreshUsage(model))
                            ProtectionReportCard(ui.protection)
                            SitesCard(ui, HomeScreenRefreshSites(model))
                        }
                        2 -> LimitsTab(ui, ledger, onLimit, onLimits, onAllowNotifications)
                        else -> MoreTab(ui, model, speeds, prefs, onScan, onAllowNotifications)
                    }
                    Footer()
                }
            }
        }
        // Taps set tab directly. Because the transition compares indexes, the slide direction
        // follows the bar's order.
        BottomBar(tab) { tab = it }
    }
}

/**
 * Each animated page builds its own Page, so its scroll state lives only while that page is
 * composed. Returning to a tab starts it at the top.
 */
@Composable
private fun Page(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(XG.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * A fixed, centered label at the bottom of every page.
 */
@Composable
private fun Footer() {
    Text(
        text = "MelnoZo VPN ${BuildConfig.VERSION_NAME}",
        color = XG.slate,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
}

/**
 * Draws one column per Tabs entry. When the selection changes, the pill background and tint
 * animate over 250 ms.
 */
@Composable
private fun BottomBar(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(XG.surface)
            .border(1.dp, XG.line)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {
        // The list index i is the value sent to onSelect, so reordering Tabs changes which page
        // HomeScreen shows for each icon.
        Tabs.forEachIndexed { i, (icon, label) ->
            val active = i == selected
            val pill by animateColorAsState(
                if (active) XG.indigoSoft else XG.surface, tween(250), label = "pill",
            )
            val tint by animateColorAsState(
                if (active) XG.indigo else XG.slate, tween(250), label = "tint",
            )
            // The clip comes before clickable, so the touch ripple keeps the rounded 16 dp shape.
            Column(
                modifier = Modifier.clip(RoundedCornerShape(16.dp))
                    .clickable { onSelect(i) }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(pill)
                        .padding(horizontal = 18.dp, vertical = 5.dp),
                ) {
                    TabGlyph(icon, tint)
                }
                Text(
                    text = label,
                    color = tint,
                    fontSize = 12.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * A null deviceName falls back to the fixed tagline.
 */
@Composable
private fun Header(deviceName: String?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // contentDescription is null, so accessibility services treat the mark as decorative.
        Image(
            painter = painterResource(R.drawable.mark),
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .padding(4.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(
                "MelnoZo VPN",
                color = XG.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                deviceName ?: "Private, encrypted internet",
                color = XG.ink2,
                fontSize = 13.sp,
            )
        }
        Text(
            text = "v${BuildConfig.VERSION_NAME}",
            color = XG.indigo,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(XG.indigoSoft)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/**
 * The error banner is drawn above the note. Both call the same dismiss callback, so tapping either
 * one calls dismissMessages. hideError suppresses only the error.
 */
@Composable
private fun Messages(ui: UiState, dismiss: () -> Unit, hideError: Boolean = false) {
    if (!hideError) {
        ui.error?.let { Banner(it, XG.maroonSoft, XG.maroon, dismiss) }
    }
    ui.note?.let { Banner(it, XG.greenSoft, XG.greenInk, dismiss) }
}

/**
 * The whole banner is clickable and acts as its own dismiss control; it has no separate close
 * button.
 */
@Composable
private fun Banner(text: String, bg: Color, fg: Color, onDismiss: () -> Unit) {
    Text(
        text = text,
        color = fg,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(onClick = onDismiss)
            .padding(14.dp),
    )
}

/**
 * clip, background and border share the 22 dp shape, so the border follows the rounded corners.
 * The caller's modifier is applied before the card's own sizing.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(XG.surface)
            .border(1.dp, XG.line, RoundedCornerShape(22.dp))
            .padding(18.dp),
        content = content,
    )
}

/**
 * Text is upper-cased before drawing, so callers pass ordinary case.
 */
@Composable
fun SectionTitle(text: String, color: Color = XG.ink2, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        modifier = modifier,
    )
}

@Composable
fun Chip(text: String, color: Color, background: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(background)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * The label is upper-cased and the value is drawn large in the accent colour.
 */
@Composable
fun Tile(label: String, value: String, modifier: Modifier = Modifier, accent: Color = XG.ink) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(XG.slateSoft)
            .padding(12.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = XG.ink2,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.6.sp,
        )
        Text(
            text = value,
            color = accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Has two modes. When ui.server is set, provisioning is the main filled action and link entry
 * becomes a secondary outlined path. When it is null, link entry with a filled Set up button is
 * the only path.
 */
@Composable
private fun SetupCard(
    ui: UiState,
    setup: (String) -> Unit,
    onScan: () -> Unit,
    provision: () -> Unit,
) {
    // Uses plain remember, so the typed link is lost if the activity is recreated.
    var field by remember { mutableStateOf("") }
    val context = LocalContext.current
    Card {
        Text(
            "Set up your VPN",
            color = XG.ink,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        if (ui.server != null) {
            Text(
                "Your device: " + (ui.deviceName ?: "ready"),
                color = XG.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Tap the button to put the VPN on this phone. It gets its own new keys; a copy of this device's VPN elsewhere stops working.",
                color = XG.ink2,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(14.dp))
            // While busy, the busy text replaces the label and the button is disabled.
            BigButton(
                text = ui.busy ?: "Set up the VPN on this phone",
                filled = true,
                enabled = ui.busy == null,
                onClick = provision,
            )
            Spacer(Modifier.height(18.dp))
            Text("Or use another phone link:", color = XG.ink2, fontSize = 14.sp)
        } else {
            Text(
                "Open the phone link from your administrator on this phone: the app sets the VPN up by itself. Or paste or scan it here.",
                color = XG.ink2,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = field,
            onValueChange = { field = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone link") },
            placeholder = { Text("Paste the link here", color = XG.slate) },
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The field is replaced only when the clipboard yields text. An empty or missing clip
            // leaves it unchanged.
            OutlinedButton(
                onClick = { clipboardText(context)?.let { field = it } },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Paste") }
            OutlinedButton(
                onClick = onScan,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Scan QR code") }
        }
        Spacer(Modifier.height(10.dp))
        // The busy text appears here only when there is no server; otherwise it appears on the
        // provision button above. The button needs a non-blank field and no busy state. It sends
        // the field exactly as typed, while pasted text is already trimmed.
        BigButton(
            text = if (ui.busy != null && ui.server == null) ui.busy else "Set up",
            filled = ui.server == null,
            enabled = ui.busy == null && field.isNotBlank(),
            onClick = { setup(field) },
        )
    }
}

/**
 * filled selects a solid or an outlined button, and danger swaps indigo for maroon in the fill,
 * border and text. Both kinds are full width and 58 dp tall.
 */
@Composable
fun BigButton(
    text: String,
    filled: Boolean,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    if (filled) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (danger) XG.maroon else XG.indigo,
                contentColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().height(58.dp),
        ) {
            Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(2.dp, if (danger) XG.maroon else XG.indigo),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = if (danger) XG.maroon else XG.indigo,
            ),
            modifier = Modifier.fillMaxWidth().height(58.dp),
        ) {
            Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returns null when there is no clipboard service, no clip, or a clip with zero items. Otherwise
 * it reads only the first item, turns it into text with coerceToText, and trims it, so "  abc \n"
 * becomes "abc".
 */
fun clipboardText(context: Context): String? {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    return cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        ?.coerceToText(context)?.toString()?.trim()
}
