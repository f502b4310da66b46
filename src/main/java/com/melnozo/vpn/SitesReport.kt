/*
 * Bundles a site list with blocked ad and threat totals and a message.
 */
package com.melnozo.vpn

data class SitesReport(val sites: List<Site>, val blockedAds: Int, val blockedThreats: Int, val message: String)
