package com.melnozo.vpn.vaporize

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Where the banner to dissolve sits: the view that draws it and its bounds in the window, kept up
 * to date by [vaporizeCapture]. [vaporize] turns that area into a bitmap and hands it to
 * [VaporizeEffect.play].
 */
@Stable
class VaporizeState {
    private var view: View? = null
    private val bounds = Rect()

    /**
     * Dissolves the captured area with [spec]. [onMid] runs on the main thread when the first
     * frame of dust covers the area, which is the moment to swap what lies beneath. Returns true
     * once the dissolve ended (or the effect, having no surface, finished at once), false when it
     * did not run: nothing captured yet, the capture failed, or it never got going.
     */
    suspend fun vaporize(vaporizer: VaporizeEffect, spec: VaporizeSpec, onMid: () -> Unit): Boolean =
        withContext(Dispatchers.Main.immediate) {
            val bitmap = capture() ?: return@withContext false
            var swapped = false
            // The renderer reports from the GL thread: the swap and the end are moved to the main
            // thread (without a surface they arrive there at once).
            val mid = { onMain { swapped = true; onMid() } }
            // A dissolve that never reports its end (surface lost mid-way) must not stall the
            // caller's rotation: it is given the spec's length and one more second.
            val ended = withTimeoutOrNull((spec.total * 1000).toLong() + 1_000L) {
                suspendCancellableCoroutine { done ->
                    vaporizer.play(bitmap, bounds.left.toFloat(), bounds.top.toFloat(), spec,
                        onFirstFrame = mid,
                        onFinished = { onMain { if (done.isActive) done.resume(true) } })
                }
            }
            ended == true || swapped
        }

    /** Runs [block] on the main thread: now when already there, else posted. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }

    /** Draws the banner's area of its view into a new bitmap; null when there is nothing to draw. */
    private fun capture(): Bitmap? {
        val v = view ?: return null
        if (!v.isAttachedToWindow || bounds.width() <= 0 || bounds.height() <= 0) return null
        return runCatching {
            val at = IntArray(2).also { v.getLocationInWindow(it) }
            val bmp = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.translate((at[0] - bounds.left).toFloat(), (at[1] - bounds.top).toFloat())
            v.draw(canvas)
            bmp
        }.getOrNull()
    }

    /** Records [view] and the banner's window [area] (left, top, right, bottom in pixels). */
    internal fun place(view: View, area: androidx.compose.ui.geometry.Rect) {
        this.view = view
        bounds.set(area.left.toInt(), area.top.toInt(), area.right.toInt(), area.bottom.toInt())
    }
}

/** A [VaporizeState] kept across recompositions. */
@Composable
fun rememberVaporizeState(): VaporizeState = remember { VaporizeState() }

/** Marks this element as the area [state] dissolves; its place in the window is tracked. */
fun Modifier.vaporizeCapture(state: VaporizeState): Modifier = composed {
    val view = LocalView.current
    onGloballyPositioned { state.place(view, it.boundsInWindow()) }
}
