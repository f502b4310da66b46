/*
 * Wraps HomeModel.provisionNow as a no-argument callback that can be passed as a lambda.
 */
package com.melnozo.vpn

internal class HomeScreenProvisionNow (private val model: HomeModel) : Function0<Unit> { override fun invoke() = model.provisionNow() }
