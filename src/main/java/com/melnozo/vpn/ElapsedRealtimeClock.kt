package com.melnozo.vpn

import android.os.SystemClock

// Milliseconds since boot; not affected by changes to the wall clock.
internal val ElapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
