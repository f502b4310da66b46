/*
 * Averages speed, ping and jitter across test results and records how many results were used.
 */
package com.melnozo.vpn

/** Average over the given test results. */
data class SpeedAverage(val count: Int, val down: Double, val up: Double, val ping: Double, val jitter: Double) {
 companion object {
 fun of(results: List<SpeedResult>): SpeedAverage? {
 // An empty list gives null instead of NaN averages.
 if (results.isEmpty()) return null
 return SpeedAverage(results.size,
 results.map { it.down }.average(), results.map { it.up }.average(),
 results.map { it.ping }.average(), results.map { it.jitter }.average())
 }
 }
}
