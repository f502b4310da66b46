/*
 * Draws a leaf outline with a stem in one color on a square canvas of the given size.
 */
package com.melnozo.vpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

private const val SAVING = 0.64f

@Composable
fun Leaf(color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        // Every coordinate is a fraction of the width, so the drawing scales with size, and
        // Modifier.size makes both sides equal.
        val s = this.size.width
        val leaf = Path().apply {
            // The outline starts at the lower-left base, curves up to the tip at (0.88, 0.12) of
            // the side, and comes back to the base.
            moveTo(s * 0.15f, s * 0.85f)
            cubicTo(s * 0.1f, s * 0.35f, s * 0.45f, s * 0.12f, s * 0.88f, s * 0.12f)
            cubicTo(s * 0.9f, s * 0.55f, s * 0.65f, s * 0.88f, s * 0.15f, s * 0.85f)
        }
        drawPath(leaf, color, style = Stroke(width = s * 0.1f, cap = StrokeCap.Round))
        // The stem runs from the base to a point inside the leaf, and its stroke is 10% of the
        // side, the same as the outline's.
        drawLine(color, Offset(s * 0.15f, s * 0.85f), Offset(s * 0.6f, s * 0.4f), strokeWidth = s * 0.1f, cap = StrokeCap.Round)
    }
}
