package com.melnozo.vpn

/**Runs [action] only after the user unlocks [kind] with the app lock. */
fun interface Guard {
    /**
     * [action] runs only after unlocking; [reason] travels with the request.
     */
    fun run(kind: Guarded, reason: String, action: () -> Unit)
}
