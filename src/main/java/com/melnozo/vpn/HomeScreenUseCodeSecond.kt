/*
 * A second one-argument callback that passes its string to HomeModel.useCode.
 */
package com.melnozo.vpn

internal class HomeScreenUseCodeSecond (private val f: HomeModel) : Function1<String,Unit> { override fun invoke(arg: String) = f.useCode(arg) }
