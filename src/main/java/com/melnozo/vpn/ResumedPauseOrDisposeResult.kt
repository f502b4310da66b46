package com.melnozo.vpn

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing to undo on pause or dispose.
class ResumedPauseOrDisposeResult(private val scope:LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {override fun runPauseOrOnDisposeEffect() {}}
