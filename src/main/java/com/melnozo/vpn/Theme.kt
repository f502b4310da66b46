/*
 * Turns byte counts, transfer rates, durations, timestamps and percentages into display strings,
 * and wraps content in a Material 3 theme built from the XG palette. Number formats use
 * Locale.ROOT, so the decimal separator is always a dot.
 */
package com.melnozo.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.time.format.DateTimeFormatter
import java.util.Locale

/* ─────────── Helpers — binary units (KB = 1024) ─────────── */
const val GIB = 1024.0 * 1024.0 * 1024.0

@Composable
fun MelnoZoTheme(content: @Composable () -> Unit) {
    // The light scheme keeps Material's default on-colours and uses a white surface instead of
    // XG.surface.
    val scheme = if (XG.dark) darkColorScheme(
        primary = XG.indigo, secondary = XG.green, tertiary = XG.blue,
        background = XG.background, onBackground = XG.ink,
        surface = XG.surface, onSurface = XG.ink,
        error = XG.maroon)
    else lightColorScheme(
        primary = XG.indigo, secondary = XG.green, tertiary = XG.blue,
        background = XG.background, surface = Color.White,
        error = XG.maroon)
    MaterialTheme(colorScheme = scheme, content = content)
}

fun bytes(n: Long): String {
    if (n < 0) return "—"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var v = n.toDouble(); var u = 0
    // Divides by 1024 until the value is under 1024 or the unit reaches TB, so 1536 gives 1.5 KB.
    while (v >= 1024 && u < units.lastIndex) { v /= 1024; u++ }
    if (u == 0) return "$n B"
    // Fewer decimals as the figure grows: 1.50 KB, 15.0 KB, 150 KB.
    return String.format(Locale.ROOT, if (v < 10) "%.2f %s" else if (v < 100) "%.1f %s" else "%.0f %s", v, units[u])
}

fun speed(bytesPerSecond: Double): String {
    // Uses decimal megabits, so 1,250,000 bytes per second is 10 Mbit/s.
    val mbits = bytesPerSecond * 8.0 / 1_000_000.0
    return when {
        mbits >= 10 -> String.format(Locale.ROOT, "%.0f Mbit/s", mbits)
        mbits >= 0.1 -> String.format(Locale.ROOT, "%.1f Mbit/s", mbits)
        else -> String.format(Locale.ROOT, "%.0f kbit/s", bytesPerSecond * 8.0 / 1000.0)
    }
}

fun duration(millis: Long): String {
    // Negative input shows as 0:00; under an hour 125 s gives 2:05, and 3725 s gives 1 h 02 min.
    val s = (millis / 1000).coerceAtLeast(0)
    return when {
        s < 3600 -> String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
        s < 86_400 -> String.format(Locale.ROOT, "%d h %02d min", s / 3600, (s % 3600) / 60)
        else -> String.format(Locale.ROOT, "%d d %d h", s / 86_400, (s % 86_400) / 3600)
    }
}

fun whenText(millis: Long): String {
    // Today and Yesterday are judged against the current date in the system time zone.
    val dt = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
    val today = java.time.LocalDate.now()
    val d = dt.toLocalDate()
    val t = dt.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
    return when (d) {
        today -> "Today $t"
        today.minusDays(1) -> "Yesterday $t"
        else -> dt.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH))
    }
}

fun timeText(millis: Long): String =
    java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))

fun percent(value: Double): String = when {
    // Takes a value already on a 0–100 scale, so 0.5 gives 0.50%.
    value <= 0 -> "0%"
    value < 0.01 -> "<0.01%"
    value < 1 -> String.format(Locale.ROOT, "%.2f%%", value)
    else -> String.format(Locale.ROOT, "%.1f%%", value)
}

/**
 * The app's palette. Every colour has a light and a dark value, and [dark] picks between them.
 * [dark] is Compose state, so screens drawn with these colours follow [setDark].
 */
object XG {
    private var night by mutableStateOf(false)

    /** True when the dark palette is in use. */
    val dark: Boolean get() = night

    /** MainActivity sets this from the configuration's night-mode bits. */
    fun setDark(on: Boolean) { night = on }

    private fun pick(light: Long, dark: Long) = Color(if (night) dark else light)

    val background get() = pick(0xFFF4F6FB, 0xFF0B1120)
    val surface get() = pick(0xFFFFFFFF, 0xFF151B2E)
    val line get() = pick(0xFFE2E8F0, 0xFF27314A)
    val ink get() = pick(0xFF0F172A, 0xFFF1F5F9)
    val ink2 get() = pick(0xFF475569, 0xFFA9B4C6)
    val slate get() = pick(0xFF64748B, 0xFF8A96AB)
    val slateSoft get() = pick(0xFFF1F5F9, 0xFF1E263A)
    val indigo get() = pick(0xFF4F46E5, 0xFF6366F1)
    val indigoSoft get() = pick(0xFFEEF2FF, 0xFF272B57)
    val maroon get() = pick(0xFF9F1239, 0xFFF43F5E)
    val maroonSoft get() = pick(0xFFFFE4E6, 0xFF3B1520)
    val green get() = pick(0xFF16A34A, 0xFF22C55E)
    val greenLight get() = pick(0xFF4ADE80, 0xFF86EFAC)
    val greenSoft get() = pick(0xFFDCFCE7, 0xFF12321F)
    val greenInk get() = pick(0xFF166534, 0xFF86EFAC)
    val greenDeep get() = pick(0xFF15803D, 0xFF15803D)
    val blue get() = pick(0xFF2563EB, 0xFF3B82F6)
    val blueLight get() = pick(0xFF60A5FA, 0xFF93C5FD)
    /** The brand's own blue, for the switch while it turns on. */
    val BrandBlue get() = pick(0xFF0069FF, 0xFF3D8BFF)
}
