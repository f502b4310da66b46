package com.melnozo.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Reads and drives a Compose screen through its semantics tree (Compose's ui-test is not served). */
class Screen(val activity: Activity) {
    companion object {
        /**
         * Launches MainActivity as the launcher (or [intent]) does. Frames come only as the clock moves, so the
         * screen's endless animations can't keep Robolectric's looper busy forever.
         */
        fun launch(intent: Intent? = null): Screen {
            Host.prepare()
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
        }
    }

    private fun roots(view: View = activity.window.decorView): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> {
        idle()
        return roots().flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    /** The nodes of the dialogs showing: each dialog is a window of its own. */
    fun dialogs(): List<SemanticsNode> {
        idle()
        return ShadowDialog.getShownDialogs().filter { it.isShowing }
            .flatMap { roots(it.window!!.decorView) }.flatMap { it.semanticsOwner.rootSemanticsNode.all() }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on the screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** The node showing [text] (or holding it in a merged child). */
    fun node(text: String): SemanticsNode = nodes().lastOrNull { n -> n.texts().any { it.contains(text) } }
        ?: error("No \"$text\" on the screen: ${texts()}")

    fun click(text: String) {
        val node = nodes().lastOrNull { n ->
            n.config.contains(SemanticsActions.OnClick) && n.texts().any { it.contains(text) }
        } ?: error("Nothing clickable shows \"$text\": ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the [index]th text field. */
    fun type(value: String, index: Int = 0) {
        val fields = nodes().filter { it.config.contains(SemanticsActions.SetText) }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Lets [ms] of the clock pass on the main looper (frames and delayed work run). */
    fun idle(ms: Long = 50) {
        // As Compose's own test rule does: state written outside a composition reaches the screen.
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /** Lets real time and the looper's clock run until [what] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 20, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (what()) return true
            Thread.sleep(50)
        }
        return what()
    }

    /** Draws the window into a PNG. */
    fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
