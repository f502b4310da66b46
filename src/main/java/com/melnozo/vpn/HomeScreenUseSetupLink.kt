/*
 * Passes the link entered on the setup card to HomeModel.useCode.
 */
package com.melnozo.vpn

internal class HomeScreenUseSetupLink (private val model: HomeModel) : Function1<String,Unit> { override fun invoke(code: String) = model.useCode(code) }
