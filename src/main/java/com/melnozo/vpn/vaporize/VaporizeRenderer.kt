package com.melnozo.vpn.vaporize

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Draws one [VaporizeJob] at a time on [VaporizeEffect]'s full-window surface: the job's bitmap
 * is cut into small squares, each a point of its own colour that waits, drifts and fades as
 * [VaporizeMath] says. When the last point has faded the job is finished, the surface is cleared
 * and [done] is called (from the GL thread), so the effect can stop rendering continuously.
 */
class VaporizeRenderer(private val done: () -> Unit) : GLSurfaceView.Renderer {

    /** The running job; [abandon] may clear it from another thread. */
    @Volatile private var job: VaporizeJob? = null

    // Per point: origin x, y (window px), x fraction, r0..r3, premultiplied r, g, b, a.
    private var points = FloatArray(0)
    private var count = 0
    private var cell = 1f
    private var startNanos = 0L
    private var vertices: FloatBuffer =
        ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer()

    private var program = 0
    private var viewSizeLocation = 0
    private var width = 1f
    private var height = 1f

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = link(VERTEX, FRAGMENT)
        viewSizeLocation = GLES30.glGetUniformLocation(program, "u_view")
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glEnable(GLES30.GL_BLEND)
        // The colours are premultiplied by their alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        GLES30.glViewport(0, 0, w, h)
        width = w.coerceAtLeast(1).toFloat()
        height = h.coerceAtLeast(1).toFloat()
    }

    /** Takes [next] over (finishing any job still running); called on the GL thread. */
    fun start(next: VaporizeJob) {
        job?.finish()
        val bmp = next.bitmap
        if (program == 0 || bmp.isRecycled || bmp.width == 0 || bmp.height == 0) {
            if (!bmp.isRecycled) bmp.recycle()
            job = null
            next.finish()
            done()
            return
        }
        val w = bmp.width
        val h = bmp.height
        // Squares of 2 dp, grown where the bitmap is large so one frame stays under 20,000 points.
        cell = max(max(2f * next.density, 1f), ceil(sqrt(w * h / 20_000f)))
        val cols = ceil(w / cell).toInt()
        val rows = ceil(h / cell).toInt()
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        bmp.recycle()
        val out = FloatArray(cols * rows * STRIDE)
        var n = 0
        for (row in 0 until rows) for (col in 0 until cols) {
            val px = ((col + 0.5f) * cell).toInt().coerceAtMost(w - 1)
            val py = ((row + 0.5f) * cell).toInt().coerceAtMost(h - 1)
            val c = pixels[py * w + px]
            val a = (c ushr 24) / 255f
            // Clear pixels give no dust.
            if (a <= 0f) continue
            val seed = (row * cols + col) * 4
            val o = n * STRIDE
            out[o] = next.left + px
            out[o + 1] = next.top + py
            out[o + 2] = px / w.toFloat()
            for (k in 0 until 4) out[o + 3 + k] = VaporizeMath.random(seed + k)
            out[o + 7] = (c shr 16 and 0xFF) / 255f * a
            out[o + 8] = (c shr 8 and 0xFF) / 255f * a
            out[o + 9] = (c and 0xFF) / 255f * a
            out[o + 10] = a
            n++
        }
        points = out
        count = n
        if (vertices.capacity() < n * 7) {
            vertices = ByteBuffer.allocateDirect(n * 7 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        }
        startNanos = System.nanoTime()
        job = next
    }

    /** Ends the running job at once (the surface is going away); safe from any thread. */
    fun abandon() {
        val j = job ?: return
        job = null
        j.finish()
        done()
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        val j = job ?: return
        val spec = j.spec
        val t = (System.nanoTime() - startNanos) / 1e9f
        if (t >= spec.total) {
            // Everything has faded: the cleared frame above is the last one.
            job = null
            j.finish()
            done()
            return
        }
        val v = vertices
        v.clear()
        for (i in 0 until count) {
            val o = i * STRIDE
            val p = VaporizeMath.progress(t, VaporizeMath.delay(points[o + 2], points[o + 3], spec), spec)
            val (dx, dy) = VaporizeMath.offset(p, points[o + 4], points[o + 5], points[o + 6])
            val alpha = VaporizeMath.alpha(p, points[o + 6])
            v.put(points[o] + dx * j.density).put(points[o + 1] + dy * j.density)
                .put(VaporizeMath.pointSize(cell, p))
                .put(points[o + 7] * alpha).put(points[o + 8] * alpha)
                .put(points[o + 9] * alpha).put(points[o + 10] * alpha)
        }
        v.flip()
        // A fully clear bitmap gives no points: there is nothing to draw, only time to let pass.
        if (count > 0) {
            GLES30.glUseProgram(program)
            GLES30.glUniform2f(viewSizeLocation, width, height)
            v.position(0)
            GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 7 * 4, v)
            v.position(2)
            GLES30.glVertexAttribPointer(1, 1, GLES30.GL_FLOAT, false, 7 * 4, v)
            v.position(3)
            GLES30.glVertexAttribPointer(2, 4, GLES30.GL_FLOAT, false, 7 * 4, v)
            for (a in 0..2) GLES30.glEnableVertexAttribArray(a)
            GLES30.glDrawArrays(GLES30.GL_POINTS, 0, count)
            for (a in 0..2) GLES30.glDisableVertexAttribArray(a)
        }
        // The dust now covers the bitmap's place: what lies beneath may change.
        j.firstFrame()
    }

    private companion object {
        /** Floats kept per point in [points]. */
        const val STRIDE = 11

        const val VERTEX = """#version 300 es
uniform vec2 u_view;
layout(location = 0) in vec2 a_pos;
layout(location = 1) in float a_size;
layout(location = 2) in vec4 a_color;
out vec4 v_color;
void main() {
    gl_Position = vec4(a_pos.x / u_view.x * 2.0 - 1.0, 1.0 - a_pos.y / u_view.y * 2.0, 0.0, 1.0);
    gl_PointSize = a_size;
    v_color = a_color;
}"""

        const val FRAGMENT = """#version 300 es
precision mediump float;
in vec4 v_color;
out vec4 o_color;
void main() { o_color = v_color; }"""

        /** Compiles and links the two shaders; 0 when either fails, and then no job runs. */
        fun link(vertex: String, fragment: String): Int {
            fun shader(type: Int, source: String): Int {
                val s = GLES30.glCreateShader(type)
                GLES30.glShaderSource(s, source)
                GLES30.glCompileShader(s)
                val ok = IntArray(1)
                GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
                if (ok[0] == 0) { GLES30.glDeleteShader(s); return 0 }
                return s
            }
            val vs = shader(GLES30.GL_VERTEX_SHADER, vertex)
            val fs = shader(GLES30.GL_FRAGMENT_SHADER, fragment)
            if (vs == 0 || fs == 0) return 0
            val p = GLES30.glCreateProgram()
            GLES30.glAttachShader(p, vs)
            GLES30.glAttachShader(p, fs)
            GLES30.glLinkProgram(p)
            GLES30.glDeleteShader(vs)
            GLES30.glDeleteShader(fs)
            val ok = IntArray(1)
            GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) { GLES30.glDeleteProgram(p); return 0 }
            return p
        }
    }
}
