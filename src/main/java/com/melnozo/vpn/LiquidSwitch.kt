/*
 * Draws a VPN on/off switch on a Canvas, with the pill's position following a spring that heads
 * toward the pending target when one is given and otherwise toward the confirmed state. The
 * spring's live velocity shapes the pill and its trailing tail on every frame. A non-null
 * pendingTarget fades in the blue track, a breathing shrink and a pulsing dot through inFlightAmt.
 * A ring plays whenever `on` becomes true. A tap only fires a haptic and calls onToggle, so the
 * caller owns both the confirmed state and the pending state.
 */
package com.melnozo.vpn

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sign

/**
 * Liquid-style toggle: a track with a white pill that squashes and stretches
 * with its velocity and grows a trailing tail while it moves.
 * While a change is pending the pill breathes and shows a pulsing dot.
 */
@Composable
fun LiquidSwitch(
    on: Boolean,
    pendingTarget: Boolean?,
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val inFlight = pendingTarget != null
    // The pending target wins, so the pill starts moving on press: with on=false and
    // pendingTarget=true, the pill heads right and the track turns blue before the state is
    // confirmed.
    val visualOn = pendingTarget ?: on

    // Pill travel. A springy mass — and its velocity reads the squash.
    val transition = remember { Animatable(if (visualOn) 1f else 0f) }
    // A new key cancels the running animateTo, and the next one starts from the current value and
    // velocity, so reversing mid-travel stays smooth.
    LaunchedEffect(visualOn) {
        transition.animateTo(
            if (visualOn) 1f else 0f,
            spring(dampingRatio = 0.70f, stiffness = 420f),
        )
    }

    // Ring that expands from the pill after turning on.
    val ring = remember { Animatable(1f) }
    // This also runs on first composition, so a switch that starts on plays the ring once. Turning
    // off leaves ring where it was, but drawing is gated on `on`.
    LaunchedEffect(on) {
        if (on) {
            ring.snapTo(0f)
            ring.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        }
    }

    val breath by rememberInfiniteTransition(label = "breath").animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(
            tween(850, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "breathe",
    )
    // Pending effects fade over 280 ms instead of popping when pendingTarget appears or clears.
    val inFlightAmt by animateFloatAsState(
        if (inFlight) 1f else 0f, tween(280, easing = FastOutSlowInEasing), label = "inFlight",
    )
    val trackColor by animateColorAsState(
        targetValue = when {
            inFlight && visualOn -> XG.BrandBlue
            visualOn -> Color(0xFF16A34A)
            else -> Color(0xFF64748B)
        },
        animationSpec = tween(350),
        label = "track",
    )

    // Haptic on the user's press.
    val haptic = LocalHapticFeedback.current
    val stateLabel = when {
        inFlight && visualOn -> "Turning on"
        inFlight -> "Turning off"
        on -> "On"
        else -> "Off"
    }

    // toggleable reports the confirmed `on` and ignores the new value it is handed, so the state
    // only changes when the caller updates it.
    Canvas(
        modifier
            .size(72.dp, 42.dp)
            .semantics {
                contentDescription = "VPN"
                stateDescription = stateLabel
            }
            .toggleable(
                value = on,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggle()
                },
            ),
    ) {
        val w = size.width
        val h = size.height
        val pad = 5.dp.toPx()
        // At 42 dp high with 5 dp padding, r = 16 dp, so the centre travels from 21 dp to 51 dp
        // across the 72 dp track.
        val r = (h - pad * 2) / 2f
        val centerY = h / 2f
        val xMin = pad + r
        val xMax = w - pad - r
        // A damping ratio of 0.70 lets the value overshoot past 0 or 1, so x can briefly leave
        // xMin..xMax.
        val x = xMin + (xMax - xMin) * transition.value
        // The velocity is in progress units per second, not pixels.
        val speed = transition.velocity

        // Track.
        drawRoundRect(trackColor, cornerRadius = CornerRadius(h / 2f))

        // Ring expanding from the pill after switch-on.
        if (on && ring.value < 1f) {
            val t = ring.value
            drawCircle(
                color = Color.White.copy(alpha = 0.7f * (1f - t)),
                radius = r + t * 9.dp.toPx(),
                center = Offset(x, centerY),
                style = Stroke(2.dp.toPx()),
            )
        }

        // --- Pill blob: squash + stretch from speed, separation into a bridged drop.
        val speedNorm = (abs(speed) / 18f).coerceIn(0f, 0.38f)
        // While pending, the pill shrinks by up to 7% at the low point of the breath. When not
        // pending, the scale stays at 1.
        val breatheScale = 1f - inFlightAmt * 0.07f * (1f - breath)
        // speedNorm is |speed|/18 capped at 0.38. For speed 3, speedNorm ≈ 0.167, giving a width
        // of 1.167×2r and a height of 0.925×2r. From speed 6.84 up, the cap holds.
        val ovalW = 2f * r * (1f + speedNorm) * breatheScale        // long axis → motion
        val ovalH = 2f * r * (1f - 0.45f * speedNorm) * breatheScale

        // Surface-tension tail that trails behind the blob while it moves.
        if (speedNorm > 0.03f) {
            val tailW = 2f * r * speedNorm * 1.15f
            // sign(speed) puts the tail behind the direction of travel, at a distance that grows
            // with speed.
            val tailX = x - sign(speed) * tailW
            val tailR = r * (1f - speedNorm * 0.55f)                 // thins as speed rises
            drawCircle(Color.White, radius = tailR, center = Offset(tailX, centerY))
            // The bar joins the tail circle to the pill centre, its height 1.44×tailR, so the two
            // read as one stretched drop.
            drawRoundRect(
                Color.White,
                topLeft = Offset(minOf(tailX, x), centerY - tailR * 0.72f),
                size = Size(abs(x - tailX), tailR * 1.44f),
                cornerRadius = CornerRadius(tailR * 0.72f),
            )
        }

        // Drawn after the tail so the pill covers the bridge's inner end.
        drawRoundRect(
            color = Color.White.copy(alpha = 1f - inFlightAmt * 0.08f),
            topLeft = Offset(x - ovalW / 2f, centerY - ovalH / 2f),
            size = Size(ovalW, ovalH),
            cornerRadius = CornerRadius(ovalH / 2f),
        )

        // Pulsing dot inside the pill while a change is pending.
        if (inFlightAmt > 0.01f) {
            // The dot takes the track colour, so it reads as a hole through the pill, and it fades
            // with inFlightAmt.
            val echoAlpha = trackColor.alpha * inFlightAmt
            val echoColor = trackColor.copy(alpha = echoAlpha)
            val echoR = 2f * r * 0.13f * inFlightAmt
            // The dot pulses between 75% and 100% of echoR in step with the breath.
            val echoGrow = breath * 0.25f + 0.75f
            drawCircle(echoColor, radius = echoGrow * echoR, center = Offset(x, centerY))
        }
    }
}
