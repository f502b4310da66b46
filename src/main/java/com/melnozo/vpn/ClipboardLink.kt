/*
 * Keeps one-shot clipboard state in a singleton: read records the link and the clip's timestamp,
 * and a later clear compares that timestamp before erasing. Call read before clear; otherwise
 * stamp is zero and nothing is erased.
 */
package com.melnozo.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build

/** Reads a melnozo link from the clipboard and later clears the clipboard, but only while it
 *  still holds the same clip that was read.
 *
 *  Clearing compares the current `ClipDescription` timestamp against the one recorded at read
 *  time; when no timestamp was recorded, nothing is cleared. Clipboard failures are ignored. */
internal object ClipboardLink {
    var readFor = -1
    /** The link found by the last [read], or null. */
    var found: String? = null
    /**
     * Zero means nothing to match. For example, if read records 1700, clear erases only while the
     * clip still reports 1700.
     */
    private var stamp = 0L

    /** Read the clipboard now; fills [found] when it holds a melnozo link, with [stamp] set to
     *  the clip's timestamp so [clear] can tell whether the clip has changed since. */
    fun read(context: Context) {
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        // Non-link text leaves found null and stamp zero, so a following clear does nothing.
        val text = clipboardText(context)?.takeIf { isMelnoZoLink(it) }
        found = text
        // 0 when there is no link or the timestamp is unavailable.
        stamp = if (text != null) cm.runCatching { primaryClipDescription?.timestamp }.getOrNull() ?: 0L else 0L
    }

    /** Empty the clipboard when (and only when) it still holds the clip seen by [read].
     *  Always clears [found]. */
    fun clear(context: Context) {
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        val current = if (stamp != 0L)
            when (cm.runCatching { primaryClipDescription?.timestamp }.getOrNull()) {
                null -> false   // timestamp unavailable now: leave the clipboard alone
                stamp -> true   // untouched since our read
                else -> false   // a newer copy survives
            }
        else
            false
        // Found is reset before the early return, so it is dropped even when the clipboard is
        // kept; stamp is not reset.
        found = null
        if (!current) return
        cm.runCatching {
            // clearPrimaryClip needs API 28; older versions overwrite with an empty clip.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clearPrimaryClip()
            else setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }
}
