/*
 * Draws Compose charts and meters: progress rings, nested limit rings, a proportion donut, a live
 * line chart, stacked usage bars, comparison bars, legend rows, a pulsing dot and tab glyphs. Most
 * of them pair animateFloatAsState, which eases the shown value toward each new target, with the
 * 0→1 factor from rememberEntrance, which multiplies arc sweeps or bar heights so they grow in on
 * entry or when a key changes. Drawing happens inside Canvas blocks that read size at draw time,
 * so geometry follows whatever space the caller's modifier gives.
 */
package com.melnozo.vpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// ─────────────────────────────────────────────────────────────────────────────
// Charts & meters. Most charts ease in on entry via [rememberEntrance].
// ─────────────────────────────────────────────────────────────────────────────

/** 0→1 entrance animation, shared by the charts. Replays whenever [key]
 *  changes, so a new dataset visibly "issues forth". */
@Composable
fun rememberEntrance(key: Any? = Unit, millis: Int = 900): Float {
    // Keying remember on key creates a fresh Animatable at 0 on every key change; without the key
    // the value would stay at 1 after the first run and nothing would replay.
    val anim = remember(key) { Animatable(0f) }
    // The effect shares the key, so a key change cancels the running tween and starts again from
    // the new 0.
    LaunchedEffect(key) {
        anim.animateTo(1f, tween(millis, easing = FastOutSlowInEasing))
    }
    // Reading anim.value here makes callers recompose on each frame while the value moves toward
    // 1.
    return anim.value
}

/** A number that rolls smoothly to a new value instead of snapping. */
@Composable
fun RollingBytes(value: Long, color: Color, size: TextUnit, weight: FontWeight = FontWeight.Bold) {
    // Negative input is clamped to 0, and the Long is animated as a Float so the text can count
    // smoothly between old and new values over 650 ms.
    val animated by animateFloatAsState(
        targetValue = value.coerceAtLeast(0L).toFloat(),
        animationSpec = tween(650, easing = FastOutSlowInEasing),
        label = "bytes"
    )
    // Each frame's in-between value is truncated back to a Long before formatting, so the digits
    // roll through whole numbers.
    Text(bytes(animated.toLong()), color = color, fontSize = size, fontWeight = weight)
}

/** Circular progress ring with a rounded stroke. Sweeps smoothly to [progress]
 *  (0..1) and eases in on first render. */
@Composable
fun Ring(
    progress: Float,
    color: Color,
    track: Color,
    modifier: Modifier = Modifier,
    stroke: Dp = 14.dp,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Clamping to 0..1 means out-of-range progress draws at most a full circle and never a
    // negative sweep.
    val sweep by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "ring"
    )
    // With no key, the entrance plays once per entry into composition; later progress changes
    // animate only through sweep.
    val entrance = rememberEntrance()
    androidx.compose.foundation.layout.Box(modifier, contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
            val s = stroke.toPx()
            // The stroke is centered on the arc path, so the diameter loses one stroke width to
            // keep the outer edge inside the box: a 200 px box with a 40 px stroke gives d = 160,
            // radius 80, outer edge 80 + 20 = 100.
            val d = size.minDimension - s
            val topLeft = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            val arcSize = Size(d, d)
            // The full track is drawn first so the colored arc paints over it; -90° starts at 12
            // o'clock and sweeps clockwise.
            drawArc(track, -90f, 360f, false, topLeft, arcSize, style = Stroke(s))
            // Skipping a zero sweep keeps the round cap from drawing a dot at the top when
            // progress is 0.
            if (sweep > 0f) {
                drawArc(
                    color, -90f, 360f * sweep * entrance, false, topLeft, arcSize,
                    style = Stroke(s, cap = StrokeCap.Round)
                )
            }
        }
        // Content comes after the Canvas, so it sits above the rings, centered.
        content()
    }
}

/** Concentric arcs: one radial ring per entry of [rings], outermost first,
 *  around [content]. All ease-in together on first render and sweep
 *  smoothly on updates. */
@Composable
fun LimitRings(
    rings: List<RingSpec>,
    modifier: Modifier = Modifier,
    stroke: Dp = 13.dp,
    gap: Dp = 5.dp,
    content: @Composable BoxScope.() -> Unit = {}
) {
    val entrance = rememberEntrance()
    // One animated state per ring, each tied to its position in the call order; a null progress
    // animates toward 0.
    val animated = rings.map { spec ->
        animateFloatAsState(
            targetValue = (spec.progress ?: 0f).coerceIn(0f, 1f),
            animationSpec = tween(900, easing = FastOutSlowInEasing),
            label = "rings"
        ).value
    }
    androidx.compose.foundation.layout.Box(modifier, contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
            val s = stroke.toPx()
            val g = gap.toPx()
            rings.forEachIndexed { i, spec ->
                val d = size.minDimension - s - 2 * i * (s + g)
                // A ring with no positive diameter is skipped; rings after it are smaller still,
                // so they are skipped too.
                if (d <= 0f) return@forEachIndexed
                val topLeft = Offset((size.width - d) / 2f, (size.height - d) / 2f)
                val arcSize = Size(d, d)
                // A ring with null progress shows only a fainter track (alpha 0.08 against 0.16)
                // and no colored arc.
                drawArc(
                    spec.color.copy(alpha = if (spec.progress == null) 0.08f else 0.16f),
                    -90f, 360f, false, topLeft, arcSize, style = Stroke(s)
                )
                if (spec.progress != null && animated[i] > 0f) {
                    drawArc(
                        spec.color, -90f, 360f * animated[i] * entrance, false, topLeft,
                        arcSize, style = Stroke(s, cap = StrokeCap.Round)
                    )
                }
            }
        }
        content()
    }
}

/** Donut of proportions; the arcs ease in again whenever the parts change. */
@Composable
fun Donut(
    parts: List<Pair<Float, Color>>,
    track: Color,
    modifier: Modifier = Modifier,
    stroke: Dp = 18.dp,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // The key is the sum of the fractions, so the entrance replays when the total changes; moving
    // 0.3 + 0.7 to 0.5 + 0.5 keeps the sum and does not replay it.
    val entrance = rememberEntrance(parts.map { it.first }.sum())
    androidx.compose.foundation.layout.Box(modifier, contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.matchParentSize()) {
            val s = stroke.toPx()
            val d = size.minDimension - s
            val topLeft = Offset((size.width - d) / 2f, (size.height - d) / 2f)
            val arcSize = Size(d, d)
            drawArc(track, -90f, 360f, false, topLeft, arcSize, style = Stroke(s))
            // Parts are laid end to end clockwise from 12 o'clock: at full entrance, 0.25 then 0.5
            // draw from -90° to 0° and then from 0° to 180°.
            var start = -90f
            parts.forEach { (fraction, color) ->
                val sweep = fraction.coerceIn(0f, 1f) * 360f * entrance
                // Sweeps of 0.3° or less are not drawn, and those just above are widened to 2° so
                // thin slices stay visible; start still advances by the true sweep.
                if (sweep > 0.3f) {
                    drawArc(
                        color, start, sweep.coerceAtLeast(2f), false, topLeft, arcSize,
                        style = Stroke(s, cap = StrokeCap.Butt)
                    )
                }
                start += sweep
            }
        }
        content()
    }
}

/** Line chart over recent samples (down + up), each series with a tinted
 *  fill beneath its line. */
@Composable
fun LiveChart(
    down: List<Float>,
    up: List<Float>,
    modifier: Modifier = Modifier,
    dark: Boolean = false
) {
    // The scale is the highest sample of either series, floored at 16,000, plus 20% headroom: a
    // 50,000 peak gives 60,000 and sits at about 83% height, while empty lists give 19,200.
    val maxV = max(down.maxOrNull() ?: 0f, max(up.maxOrNull() ?: 0f, 16_000f)) * 1.2f
    // Ease the vertical scale too, so the drawn area glides when it rescales.
    val scale by animateFloatAsState(maxV, tween(600), label = "scale")
    androidx.compose.foundation.Canvas(modifier) {
        // Three gridlines at one, two and three quarters of the height.
        for (i in 1..3) {
            val y = size.height * i / 4f
            drawLine(
                if (dark) Color.White.copy(0.08f) else XG.line,
                Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx()
            )
        }
        // Up is drawn first so the down line and its fill paint over it.
        line(up, scale, if (dark) XG.greenLight else XG.green)
        line(down, scale, if (dark) XG.blueLight else XG.blue)
    }
}

/** One series of [LiveChart], right-aligned in a 60-sample window. */
private fun DrawScope.line(values: List<Float>, scale: Float, color: Color) {
    // Fewer than two samples draw nothing, not even the end dot.
    if (values.size < 2) return
    // Sixty slots span 59 gaps, so slot 0 falls at x = 0 and slot 59 on the right edge.
    val step = size.width / 59f
    // Short series are pushed right: 20 samples start 40 steps in, and the last lands on step 59
    // at the right edge; more than 60 samples give a negative origin and start off the left edge.
    val origin = (60 - values.size) * step
    val path = Path()
    val fill = Path()
    values.forEachIndexed { i, v ->
        val x = origin + i * step
        // Canvas y grows downward, so the ratio is flipped; values above scale pin to the top and
        // negative ones to the bottom.
        val y = size.height - (v / scale).coerceIn(0f, 1f) * size.height
        if (i == 0) {
            // The fill starts on the baseline under the first point so its polygon reaches the
            // bottom.
            path.moveTo(x, y); fill.moveTo(x, size.height); fill.lineTo(x, y)
        } else { path.lineTo(x, y); fill.lineTo(x, y) }
    }
    // The fill drops to the baseline under the last point, and close() joins it back to the start.
    fill.lineTo(origin + (values.size - 1) * step, size.height)
    fill.close()
    // Fill goes down before the stroke so the line stays on top of its tint.
    drawPath(fill, color.copy(alpha = 0.14f))
    drawPath(path, color, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
    // A soft dot on the live edge of the line for a "now" anchor.
    val lx = origin + (values.size - 1) * step
    // Same height formula as the loop, so the dot sits exactly on the last point.
    val ly = size.height - (values.last() / scale).coerceIn(0f, 1f) * size.height
    drawCircle(color, 4.dp.toPx(), Offset(lx, ly))
}

/** Grouped, stacked bars for a usage series — down (blue) growing up,
 *  up (green) stacked above it. The current period ([highlight]) gets the
 *  strong tones. Bars rise smoothly from the baseline on first render.
 *  Empty periods show a slim track instead of a flat-lined bar. */
@Composable
fun StackedBars(
    points: List<UsagePoint>,
    labels: List<String>,
    highlight: Int,
    modifier: Modifier = Modifier,
    barHeight: Dp = 140.dp,
    labelEvery: Int = 1
) {
    // Keyed on the summed totals, so the bars rise again whenever the overall amount changes.
    val entrance = rememberEntrance(points.sumOf { it.total })
    // The floor of 1 keeps the divisions below off zero; an empty list also gives 1.
    val maxTotal = points.maxOfOrNull { it.total }?.coerceAtLeast(1L) ?: 1L
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(barHeight)) {
            // n is at least 1 so an empty list still yields a finite slot width, though nothing is
            // drawn.
            val n = points.size.coerceAtLeast(1)
            val slot = size.width / n
            // Past 12 bars each takes a larger share of its slot: 24 bars across 360 px give 15 px
            // slots and 9.3 px bars, centered by the offset on the next line.
            val barW = slot * (if (n > 12) 0.62f else 0.56f)
            // Faint baseline.
            drawLine(
                XG.line, Offset(0f, size.height), Offset(size.width, size.height),
                strokeWidth = 1.dp.toPx()
            )
            points.forEachIndexed { i, p ->
                val x = i * slot + (slot - barW) / 2f
                // Down and up are both measured against the same maxTotal, so every bar shares one
                // scale, and the entrance factor grows them together.
                val downH = size.height * (p.down / maxTotal.toFloat()) * entrance
                val upH = size.height * (p.up / maxTotal.toFloat()) * entrance
                val r = CornerRadius(barW / 4f)
                // A period with zero total gets a 3 dp stub on the baseline instead of colored
                // bars.
                if (p.total == 0L) {
                    drawRoundRect(
                        XG.line, Offset(x, size.height - 3.dp.toPx()),
                        Size(barW, 3.dp.toPx()), r
                    )
                } else {
                    // Only the bar at index highlight gets strong tones; an index outside the list
                    // highlights none.
                    val now = i == highlight
                    drawRoundRect(
                        if (now) XG.blue else XG.blueLight,
                        Offset(x, size.height - downH), Size(barW, downH), r
                    )
                    // The up segment is skipped below half a pixel, while the down segment is
                    // always drawn.
                    if (upH > 0.5f) {
                        // The up segment's top is offset by both heights so it stacks on the down
                        // segment.
                        drawRoundRect(
                            if (now) XG.green else XG.greenLight,
                            Offset(x, size.height - downH - upH), Size(barW, upH), r
                        )
                    }
                }
            }
        }
        // Labels beneath, aligned with their bars.
        Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // Every [labelEvery]th label shows, with the width of its group of bars, so labels line
            // up with bars only when there are as many labels as points. A group's label starts at
            // its first bar; the group holding [highlight] is bold.
            labels.chunked(labelEvery).forEachIndexed { group, chunk ->
                val now = highlight in group * labelEvery until group * labelEvery + chunk.size
                // Weight equal to the chunk size gives a group of four labels four bars' share of
                // the row's width.
                Text(
                    chunk.first(),
                    modifier = Modifier.weight(chunk.size.toFloat()),
                    color = if (now) XG.indigo else XG.ink2,
                    fontSize = 11.sp,
                    fontWeight = if (now) FontWeight.Bold else FontWeight.Normal,
                    textAlign = if (labelEvery == 1) TextAlign.Center else TextAlign.Start,
                    maxLines = 1
                )
            }
        }
    }
}

/** A labeled comparison bar. Slides to its new width on update. */
@Composable
fun CompareBar(title: String, value: Long, max: Long, color: Color, detail: String, waiting: String? = null) {
    // A non-positive value or max gives an empty bar; otherwise the fraction is clamped to at
    // least 2%, so 1 of 1,000 shows as 0.02 of the width.
    val target = if (value <= 0 || max <= 0) 0f else (value.toFloat() / max).coerceIn(0.02f, 1f)
    val fillFraction by animateFloatAsState(target, tween(900, easing = FastOutSlowInEasing), label = "bar")
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            Text("  $title", modifier = Modifier.weight(1f), color = XG.ink2,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Zero shows formatted bytes beside an empty bar; only a negative value shows the
            // waiting text, or a dash when none is given.
            Text(
                if (value >= 0) bytes(value) else (waiting ?: "—"),
                color = if (value >= 0) XG.ink else XG.slate,
                fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
        // The track is the color at 12% alpha, and the fill inside it takes fillFraction of the
        // width.
        Box(Modifier.fillMaxWidth().padding(top = 5.dp).height(10.dp)
            .clip(RoundedCornerShape(5.dp)).background(color.copy(alpha = 0.12f))) {
            Box(Modifier.fillMaxWidth(fillFraction).height(10.dp)
                .clip(RoundedCornerShape(5.dp)).background(color))
        }
        // The detail line is dropped when blank, so the row loses its height.
        if (detail.isNotBlank()) {
            Text(detail, color = XG.ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
        }
    }
}

/** One legend row: a color swatch, a label, and a value. */
@Composable
fun Legend(color: Color, label: String, value: String, modifier: Modifier = Modifier) {
    // The label's weight 1f takes the leftover width, pushing the value to the right edge.
    Row(modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Text(label, modifier = Modifier.weight(1f), color = XG.ink2, fontSize = 13.sp)
        Text(value, color = XG.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A pulsing dot for live indicators, driven by an infinite transition.
 */
@Composable
fun LiveDot(color: Color, size: Dp = 9.dp) {
    // Alpha goes from 0.35 to 1 and back, 700 ms each way at a linear rate, and loops for as long
    // as the dot is composed.
    val alpha by rememberInfiniteTransition(label = "live").animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "dot"
    )
    Box(Modifier.size(size).clip(CircleShape).background(color.copy(alpha = alpha)))
}

// ─────────────────────────────────────────────────────────────────────────────
// Tab glyphs — small geometric icons drawn in the given color. Each is a
// few primitives: a house, bars, a gauge, and three dots.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun TabGlyph(icon: TabIcon, color: Color, modifier: Modifier = Modifier.size(24.dp)) {
    // Every coordinate is a fraction of the width, so a glyph keeps its shape only on a square
    // canvas.
    androidx.compose.foundation.Canvas(modifier) {
        val w = size.width
        // The shared stroke is 9% of the width, about 2.2 dp at the default 24 dp.
        val stroke = Stroke(w * 0.09f, cap = StrokeCap.Round)
        when (icon) {
            TabIcon.Home -> {
                // Roof + body, as one stroked shape for a line-weight match.
                val p = Path().apply {
                    moveTo(w * 0.15f, w * 0.48f)
                    lineTo(w * 0.5f, w * 0.16f)
                    lineTo(w * 0.85f, w * 0.48f)
                    // The second moveTo starts the walls as a separate subpath, so they are not
                    // joined to the roof and stay open at the top.
                    moveTo(w * 0.25f, w * 0.42f)
                    lineTo(w * 0.25f, w * 0.84f)
                    lineTo(w * 0.75f, w * 0.84f)
                    lineTo(w * 0.75f, w * 0.42f)
                }
                drawPath(p, color, style = stroke)
            }
            TabIcon.Usage -> {
                // Pairs are (x, top); all three bars share a bottom at 0.84 of the width.
                listOf(0.25f to 0.55f, 0.5f to 0.25f, 0.75f to 0.42f).forEach { (x, top) ->
                    drawLine(
                        color, Offset(w * x, w * 0.84f), Offset(w * x, w * top),
                        strokeWidth = w * 0.13f, cap = StrokeCap.Round
                    )
                }
            }
            TabIcon.Limits -> {
                // A dial: a 260° arc + needle.
                drawArc(
                    color, startAngle = 140f, sweepAngle = 260f, useCenter = false,
                    topLeft = Offset(w * 0.14f, w * 0.14f), size = Size(w * 0.72f, w * 0.72f),
                    style = stroke
                )
                // With y pointing down, -60° aims the needle up and to the right: a 0.24w needle
                // ends 0.12w right of center and about 0.21w above it.
                val a = Math.toRadians(-60.0)
                val center = Offset(w * 0.5f, w * 0.5f)
                val needle = (w * 0.24f).toDouble()
                drawLine(
                    color, center,
                    Offset(w * 0.5f + (cos(a) * needle).toFloat(), w * 0.5f + (needle * sin(a)).toFloat()),
                    strokeWidth = w * 0.09f, cap = StrokeCap.Round
                )
                // The hub is drawn after the needle so it covers the needle's base.
                drawCircle(color, radius = w * 0.06f, center = center)
            }
            TabIcon.More -> {
                // Three dots sit on the vertical middle, a quarter of the width apart.
                listOf(0.25f, 0.5f, 0.75f).forEach { x ->
                    drawCircle(color, radius = w * 0.075f, center = Offset(w * x, w * 0.5f))
                }
            }
        }
    }
}
