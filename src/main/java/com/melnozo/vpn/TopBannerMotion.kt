package com.melnozo.vpn

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melnozo.vpn.vaporize.VaporizeEffect
import com.melnozo.vpn.vaporize.VaporizeSpec
import com.melnozo.vpn.vaporize.VaporizeState
import kotlinx.coroutines.delay

/**
 * Grows [grow] to 1 over 900 ms with a slow ease.
 */
internal suspend fun animateDigitalOceanGrow(grow: Animatable<Float, AnimationVector1D>) {
    grow.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
}

/**
 * Banner color rotator: every 2 s advances [index] through [BannerColors],
 * dissolving the banner via [vaporizer] when motion is allowed. When it isn't
 * ([VaporizeEffect.canAnimate] false), or the dissolve fails, the color is
 * swapped without a dissolve, so the rotation never freezes.
 */
internal suspend fun cycleTopBanner(
    vaporizer: VaporizeEffect?,
    context: Context,
    capture: VaporizeState,
    index: MutableIntState,
    dust: MutableState<Boolean>,
) {
    // Runs until the calling coroutine is cancelled; delay is the cancellation point, so the loop
    // has no other exit.
    while (true) {
        delay(2000)
        // `next` is computed up front and captured by the onMid lambda.
        val next = (index.intValue + 1) % BannerColors.size
        if (vaporizer == null || !VaporizeEffect.canAnimate(context)) {
            // Degrade: silent color swap, no dissolve — never a frozen rotation.
            dust.value = false
            index.intValue = next
            continue
        }
        dust.value = true
        val dissolved = capture.vaporize(
            vaporizer = vaporizer,
            spec = VaporizeSpec.bannerCycle,
            onMid = { index.intValue = next },
        )
        if (!dissolved) {
            // The dissolve didn't run: swap immediately so the rotation never stalls.
            dust.value = false
            index.intValue = next
        }
    }
}
