package com.melnozo.vpn

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

// Nothing to undo on pause or dispose.
class ResumedPauseOrDisposeResult : LifecyclePauseOrDisposeEffectResult {override fun runPauseOrOnDisposeEffect() {}}
