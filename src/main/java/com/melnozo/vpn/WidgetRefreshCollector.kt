/*
 * Re-renders the home-screen widget on every Boolean emission regardless of its value, swallowing
 * render errors so collection keeps going.
 */
package com.melnozo.vpn

import kotlinx.coroutines.flow.FlowCollector

class WidgetRefreshCollector(
    private val homeModel: HomeModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            MelnoZoWidget.render(homeModel.app)
        } catch (_: Throwable) {
        }
    }
}
