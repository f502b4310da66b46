/*
 * Extends Recorder with a fetch whose exceptions never escape.
 */
package com.melnozo.vpn

/**
 * Asks the control server for the machine's state and hands a successful reply to the recorder.
 * A failed request is ignored.
 */
internal suspend fun Recorder.checkServerState(server: String, key: String) {
    val reply = runCatching { Platform.state(server, key) }
    // getOrThrow cannot throw here because success was checked first.
    if (reply.isSuccess) onServerState(reply.getOrThrow())
}
