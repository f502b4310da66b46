package com.melnozo.vpn

/**
 * Everything the controls screen shows; the single state object the UI reads.
 */
data class UiState(
    val setUp: Boolean,
    val deviceName: String? = null,
    val busy: String? = null,
    val error: String? = null,
    val note: String? = null,
    /** The system tunnel is up. */
    val on: Boolean = false,
    val switching: Boolean = false,
    /** What the switch shows while it is being flipped. */
    val wantOn: Boolean? = null,
    val server: AppState? = null,
    val usage: UsageReport? = null,
    val usageLoading: Boolean = false,
    val sites: SitesReport? = null,
    val sitesLoading: Boolean = false,
    val protection: ProtectionReport? = null,
    val leak: LeakResult? = null,
    val leakRunning: Boolean = false,
    val diagnosticsBusy: Boolean = false,
    val limitBusy: Boolean = false,
    val savingData: Boolean = false,
    val update: UpdateOffer? = null,
    /** Progress of the update download, null when there is none. */
    val updateProgress: Float? = null,
    val updateFile: String? = null,
    val speed: SpeedState? = null,
)
