package com.melnozo.vpn

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.shadows.ShadowChoreographer

/** Gets Robolectric's phone ready for a test that shows the app. */
object Host {
    fun prepare() {
        // Frames come only as the clock moves: the screen's endless animations (the switch's breath, the live dot)
        // would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true)
        // Compose's main dispatcher outlives the test before; the frame and message it was waiting for were dropped
        // with that test's looper, so it would never dispatch again: let it post afresh.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        // The view-model factory is a process-wide singleton holding the first test's Application: each test's
        // HomeModel must get its own app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
