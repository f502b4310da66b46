/*
 * Shows two onboarding cards and a link check. FoundLinkCard reads the clipboard through
 * ClipboardLink at most once per app visit while the window has focus. It then offers the link it
 * found, hands it to the caller's use callback and clears the clipboard. ClipboardLink.readFor and
 * ClipboardLink.found are shared state that outlive the composable, so the once-per-visit rule
 * holds across recompositions and re-entries. ReadyCard asks Ready.check for outstanding items
 * whenever focus, VPN state or a local counter changes, and hides itself when the list is empty.
 */
package com.melnozo.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI

/** A setup link was found on the clipboard — ask before using it. The clipboard is read
 *  once per visit while the window has focus; a link the user turned down stays hidden. */
@Composable
fun FoundLinkCard(use: (String) -> Unit) {
    val context = LocalContext.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val visit by (context.applicationContext as MelnoZoApp).visits.collectAsState()
    // Starts from whatever ClipboardLink already holds, so a link read earlier in the same visit
    // shows without another read.
    var found by remember { mutableStateOf(ClipboardLink.found) }
    // rememberSaveable keeps the declined link across configuration changes; a later read
    // returning the same text is filtered out, while a different link still shows.
    var dismissed by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on both focus and visit so the effect reruns when either changes; the readFor guard
    // below decides whether anything is actually read.
    LaunchedEffect(windowFocused, visit) {
        // One read per visit, however often the window regains focus.
        if (windowFocused && ClipboardLink.readFor != visit) {
            // Recorded before reading, so a read that finds nothing still uses up this visit.
            ClipboardLink.readFor = visit
            ClipboardLink.read(context)
            found = ClipboardLink.found?.takeIf { it != dismissed }
        }
    }
    // Returning early draws nothing; the card appears only while found holds a link.
    val link = found ?: return
    Card {
        Text("Your setup link is here", color = XG.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "The page you installed the app from copied this phone's link. Set the VPN up with it now?",
            color = XG.ink2, fontSize = 15.sp,
        )
        Spacer(Modifier.height(14.dp))
        BigButton("Set up this phone", filled = true, onClick = {
            found = null
            ClipboardLink.clear(context) // used or not, a clipboard is not a place to leave it
            use(link)
        })
        Spacer(Modifier.height(8.dp))
        // Clearing the shared ClipboardLink.found as well keeps a re-created card from showing
        // this link again during the visit, since readFor already blocks another read.
        BigButton("Not now", filled = false, onClick = {
            dismissed = link
            found = null
            ClipboardLink.found = null
        })
    }
}

/** Only our own setup address. Someone might put any sort of link in the clipboard. */
fun isMelnoZoLink(text: String): Boolean {
    if (!Safety.trustedLink(text)) return false
    // Text that fails URI parsing after trimming gives false instead of throwing.
    val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return false
    val path = uri.path ?: return false
    // Needs a non-blank fragment and a path starting /vpn/setup/ or /vpn/app; for example
    // /vpn/setup/x with fragment #k passes, while the same path with no fragment or an empty one
    // fails.
    return uri.rawFragment?.isNotBlank() == true && (path.startsWith("/vpn/setup/") || path.startsWith("/vpn/app"))
}

/** Rechecks whenever the window regains focus, and lists nothing when all is well. */
@Composable
fun ReadyCard(vpnOn: Boolean) {
    val context = LocalContext.current
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Serves only as an effect key; incrementing it forces Ready.check to run again after an item
    // is marked done.
    val tick = remember { mutableIntStateOf(0) }
    val items = remember { mutableStateOf<List<Ready.Item>>(emptyList()) }
    LaunchedEffect(windowFocused, vpnOn, tick.intValue) {
        // Checks only while focused; losing focus leaves the last list on screen.
        if (windowFocused) items.value = Ready.check(context, vpnOn)
    }
    // An empty list, including the initial one before the first check, hides the card entirely.
    if (items.value.isEmpty()) return
    Card {
        Text("Before you switch on", color = XG.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // Pluralises the count: 1 gives "1 thing", 3 gives "3 things".
        Text(
            "${items.value.size} thing${if (items.value.size == 1) "" else "s"} on this phone to set, so the VPN works and stays on.",
            color = XG.ink2, fontSize = 14.sp,
        )
        for (item in items.value) {
            Spacer(Modifier.height(12.dp))
            // Tickable items get indigo shading, the rest maroon.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(if (item.canTick) XG.indigoSoft else XG.maroonSoft, androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text(
                    item.title,
                    color = if (item.canTick) XG.ink else XG.maroon,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(item.detail, color = XG.ink2, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Nothing is rechecked here; the list updates the next time focus returns or
                    // another effect key changes.
                    OutlinedButton(
                        onClick = { Ready.fix(context, item) },
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                    ) { Text(item.fixLabel, color = XG.indigo, fontWeight = FontWeight.SemiBold) }
                    // Only tickable items offer this button.
                    if (item.canTick) OutlinedButton(
                        onClick = {
                            // Bumping the counter reruns the check above.
                            Ready.tick(context, item.id)
                            tick.intValue++
                        },
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                    ) { Text("Mark as done", color = XG.indigo, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
