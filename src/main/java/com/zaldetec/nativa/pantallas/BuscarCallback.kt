/*
 * Adapts discovery results into one callable that sends each found tele to the Android or mDNS
 * handler, both writing to the same shared set and list.
 */
package com.zaldetec.nativa.pantallas

internal class BuscarCallback(
    private val set: MutableSet<String>,
    private val list: MutableList<AirPlay.Tele>,
    private val function: (AirPlay.Tele) -> Unit,
    val classId: Int
) : (AirPlay.Tele) -> Unit {
    override operator fun invoke(tele: AirPlay.Tele) {
        // classId 0 sends the tele down the path logged as "Android"; any other value uses the one
        // logged as "mDNS".
        when (classId) {
            0 -> {
                lambdaAndroid(set, list, function, tele)
            }
            else -> {
                lambdaMdns(set, list, function, tele)
            }
        }
    }
}
