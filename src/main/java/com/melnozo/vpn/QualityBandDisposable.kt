/*
 * Stops the quality monitor when the owning Compose effect is disposed.
 */
package com.melnozo.vpn

import androidx.compose.runtime.DisposableEffectResult

class QualityBandDisposable(private val monitor:QualityMonitor) : DisposableEffectResult {override fun dispose()=monitor.stop()}
