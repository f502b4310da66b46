package com.melnozo.vpn.vaporize

/**
 * Timing of one dissolve, in seconds, as [VaporizeMath] reads it: a particle starts after
 * [sweep] times its distance from the left edge plus up to [jitter] of noise, then drifts and
 * fades for [life].
 */
data class VaporizeSpec(
    val sweep: Float,
    val jitter: Float,
    val life: Float,
) {
    /** Seconds from the first frame until the last particle has faded. */
    val total: Float get() = sweep + jitter + life

    companion object {
        /** The top banner's colour change: done in about 1.5 s, well inside the 2 s rotation. */
        val bannerCycle = VaporizeSpec(sweep = 0.45f, jitter = 0.2f, life = 0.85f)
    }
}
