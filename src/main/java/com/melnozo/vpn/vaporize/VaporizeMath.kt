package com.melnozo.vpn.vaporize

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Pure math for [VaporizeEffect]; no Android types.
 */
object VaporizeMath {

    /** Per-particle delay in [0, sweep + jitter]: root to tip + pure noise. */
    fun delay(xFraction: Float, r0: Float, spec: VaporizeSpec): Float =
        xFraction * spec.sweep + r0 * spec.jitter

    /** Local progress p in [0, 1] — 0 until the particle's delay passes, 1 after its life. */
    fun progress(t: Float, delay: Float, spec: VaporizeSpec): Float =
        ((t - delay) / spec.life).coerceIn(0f, 1f)

    /**
     * Displacement of a particle at progress [p].
     * r1 scales the horizontal drift, r2 the vertical drift, r3 sets the wobble phase.
     */
    fun offset(p: Float, r1: Float, r2: Float, r3: Float): Pair<Float, Float> {
        // Ease-in: p = 0.5 gives s ≈ 0.33.
        val s = p.toDouble().pow(1.6).toFloat()
        val baseAngle = r3 * 6.2831855f
        // Drift at p = 1 spans 48 to 464, plus a wobble of up to 8.
        val x = (30f + r1 * r1 * 260f) * s * 1.6f +
            cos(baseAngle + p * 3f) * 8f * p
        // Vertical drift at p = 1 spans -208 to 64, plus a wobble of up to 14.
        val y = (-130f + r2 * 170f) * s * 1.6f +
            sin(baseAngle + p * 5f) * 14f * p
        return x to y
    }

    /** Eases toward a per-particle brightness, then fades out to zero by the end of life. */
    fun alpha(p: Float, r3: Float): Float {
        // Fades from p = 0.3 to zero at p = 1. By p = 0.2 it reaches 0.55 to 1; for example, r3 =
        // 0.1 gives 0.88.
        return (1f - smoothstep(0.30f, 1.00f, p)) *
            lerp(1f, 0.55f + 0.45f * ((r3 * 17.31f) % 1f), smoothstep(0f, 0.20f, p))
    }

    /** Point size, shrinking with progress and never below 1. */
    fun pointSize(base: Float, p: Float): Float =
        maxOf(1f, base * (1f - 0.85f * p))

    private fun smoothstep(a: Float, b: Float, v: Float): Float {
        val x = ((v - a) / (b - a)).coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Deterministic hash of [seed] into [0, 1). */
    fun random(seed: Int): Float {
        var h = seed
        h = h xor (h ushr 16)
        h *= 0x7feb352d
        h = h xor (h ushr 15)
        h *= 0x846ca68b.toInt()
        h = h xor (h ushr 16)
        // The low 24 bits over 2^24 fit a float exactly, so the result stays below 1.
        return (h and 0xFFFFFF) / 16777216f
    }
}
