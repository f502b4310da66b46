/*
 * Forwards a code string to HomeModel.useCode as a one-argument callback.
 */
package com.melnozo.vpn

internal class HomeScreenUseCodeFirst (private val f: HomeModel) : Function1<String,Unit> { override fun invoke(arg: String) = f.useCode(arg) }
