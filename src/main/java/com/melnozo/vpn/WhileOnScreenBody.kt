/*
 * Suspends until the app leaves the foreground and then comes back, returning the true it
 * observed.
 */
package com.melnozo.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class WhileOnScreenBody(private val model: HomeModel) {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // Waiting for background first means an already-foreground app must leave and return.
        model.app.foreground.first { !it }
        val predicate = WhileOnScreenPredicate()
        return model.app.foreground.first { predicate(it) }
    }
}
