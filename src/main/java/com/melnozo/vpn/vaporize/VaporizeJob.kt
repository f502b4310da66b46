/*
 * Carries one effect run's bitmap, window position, spec and density, and guards its two callbacks
 * so each fires at most once. Compare-and-set keeps this true across threads, and finish always
 * fires the first-frame callback first.
 */
package com.melnozo.vpn.vaporize

import android.graphics.Bitmap

import java.util.concurrent.atomic.AtomicBoolean

class VaporizeJob(
    val bitmap: Bitmap,
    val left: Float,
    val top: Float,
    val spec: VaporizeSpec,
    val density: Float,
    private val onFirstFrame: () -> Unit,
    private val onFinished: () -> Unit,
) {
    private val firstCalled = AtomicBoolean(false)
    private val finishCalled = AtomicBoolean(false)

    fun firstFrame() {
        if (firstCalled.compareAndSet(false, true)) onFirstFrame()
    }

    fun finish() {
        firstFrame()                            // first-frame callback always runs before finished
        if (finishCalled.compareAndSet(false, true)) onFinished()
    }
}
