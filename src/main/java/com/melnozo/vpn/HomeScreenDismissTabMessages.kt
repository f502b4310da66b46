/*
 * Dismisses the messages above the tabs through HomeModel.dismissMessages.
 */
package com.melnozo.vpn

internal class HomeScreenDismissTabMessages (private val model: HomeModel) : Function0<Unit> { override fun invoke() = model.dismissMessages() }
