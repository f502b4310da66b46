/*
 * Another no-argument callback that calls HomeModel.dismissMessages.
 */
package com.melnozo.vpn

internal class HomeScreenDismissMessagesAlt (private val f: HomeModel) : Function0<Unit> { override fun invoke() = f.dismissMessages() }
