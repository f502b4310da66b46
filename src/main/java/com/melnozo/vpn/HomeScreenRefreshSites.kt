/*
 * Wraps HomeModel.refreshSites as a no-argument callback that can be passed as a lambda.
 */
package com.melnozo.vpn

internal class HomeScreenRefreshSites (private val model: HomeModel) : Function0<Unit> { override fun invoke() = model.refreshSites() }
