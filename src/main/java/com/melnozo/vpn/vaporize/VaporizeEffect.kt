/*
 * Lays a translucent OpenGL ES 3 surface over the activity's decor view and plays a particle
 * effect from a bitmap snapshot. The effect runs only after attach succeeds; otherwise play
 * recycles the bitmap and fires both callbacks at once. play passes a VaporizeJob to the renderer
 * on the GL thread and switches to continuous rendering, and the renderer's callback switches back
 * to on-demand rendering. The View overload captures the view with PixelCopy, falls back to a
 * software draw, or just fades the view out when the effect cannot run.
 */
package com.melnozo.vpn.vaporize

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class VaporizeEffect(private val activity: Activity) {

    private var surface: GLSurfaceView? = null
    private var renderer: VaporizeRenderer? = null
    private val main = Handler(Looper.getMainLooper())

    fun attach() {
        // A second call does nothing, and on devices without GLES 3 no surface is added, so play
        // takes its immediate-callback path.
        if (surface != null || !supportsGles3(activity)) return
        // The callback ends the continuous drawing started by play by returning to on-demand mode
        // and asking for one last frame.
        val r = VaporizeRenderer {
            surface?.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            surface?.requestRender()
        }
        val v = GLSurfaceView(activity).apply {
            setEGLContextClientVersion(3)
            // Uses 8-bit RGBA with no depth or stencil buffer; with the translucent holder format,
            // pixels outside the particles stay see-through.
            setEGLConfigChooser(8, 8, 8, 8, 0, 0)
            holder.setFormat(PixelFormat.TRANSLUCENT)
            // Puts the surface above the window, so the particles draw over the host UI.
            setZOrderOnTop(true)
            preserveEGLContextOnPause = true
            setRenderer(r)
            renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            // The overlay takes no touches, focus or accessibility traversal, so the UI below
            // keeps working.
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Add to the decor view so it composites over the host window.
        val host = activity.window.decorView as ViewGroup
        host.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        surface = v
        renderer = r
    }

    fun detach() {
        val v = surface ?: return
        // The renderer is abandoned before its surface leaves the hierarchy.
        renderer?.abandon()
        (v.parent as? ViewGroup)?.removeView(v)
        surface = null
        renderer = null
    }

    fun onResume() = surface?.onResume()

    fun onPause() {
        renderer?.abandon()
        surface?.onPause()
    }

    fun play(bitmap: Bitmap, left: Float, top: Float, spec: VaporizeSpec,
             onFirstFrame: () -> Unit = {}, onFinished: () -> Unit = {}) {
        val v = surface
        val r = renderer
        // Without a surface the bitmap is still recycled, and both callbacks run in order so the
        // caller's flow completes.
        if (v == null || r == null) {
            bitmap.recycle()
            onFirstFrame()
            onFinished()
            return
        }
        val job = VaporizeJob(
            bitmap, left, top, spec, activity.resources.displayMetrics.density,
            onFirstFrame, onFinished,
        )
        // start runs on the GL thread; continuous mode then drives frames until the renderer's
        // callback stops it.
        v.queueEvent { r.start(job) }
        v.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }

    /** Captures [view] and vaporizes it; [view] is hidden once the first frame is shown. */
    fun play(view: View, spec: VaporizeSpec, onFinished: () -> Unit) {
        // An unattached or zero-sized view, or animations being off, gets a plain 180 ms fade
        // instead.
        if (!view.isAttachedToWindow || view.width == 0 || view.height == 0 || !canAnimate(activity)) {
            view.animate().alpha(0f).setDuration(180L).withEndAction { onFinished() }.start()
            return
        }
        // Window coordinates serve both as the capture rectangle and as the particle origin.
        val loc = IntArray(2).also { view.getLocationInWindow(it) }
        fun hand(bmp: Bitmap) =
            play(bmp, loc[0].toFloat(), loc[1].toFloat(), spec,
                 { view.visibility = View.INVISIBLE }, onFinished)
        fun draw(): Bitmap {
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            return bmp
        }
        // Prefer a PixelCopy of the window; fall back to a software draw of the view.
        val dst = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        try {
            // The result arrives on the main handler; a failed copy, or any exception from the
            // request, falls back to drawing the view into a new bitmap.
            PixelCopy.request(activity.window,
                Rect(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height),
                dst, { res -> if (res == PixelCopy.SUCCESS) hand(dst) else hand(draw()) }, main)
        } catch (e: Throwable) { hand(draw()) }
    }

    companion object {
        fun supportsGles3(context: Context): Boolean {
            val am = context.getSystemService(ActivityManager::class.java) ?: return false
            // reqGlEsVersion keeps the major version in its upper 16 bits, so version 3.0 is
            // 0x30000.
            return am.deviceConfigurationInfo.reqGlEsVersion >= 0x30000
        }

        fun canAnimate(context: Context): Boolean {
            if (!supportsGles3(context)) return false
            if (context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true) return false
            // An animator duration scale of 0 means animations are off; if the setting is missing,
            // 1 is assumed.
            return Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }
    }
}
