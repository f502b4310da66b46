/*
 * Forwards the found link to HomeModel.useCode as a one-argument callback.
 */
package com.melnozo.vpn

internal class HomeScreenUseFoundLink (private val model: HomeModel) : Function1<String,Unit> { override fun invoke(code: String) = model.useCode(code) }
