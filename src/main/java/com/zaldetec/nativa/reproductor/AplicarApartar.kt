/*
 * Passes the first four list entries to rep.apartar; a list shorter than four throws
 * IndexOutOfBoundsException, and extra entries are ignored.
 */
package com.zaldetec.nativa.reproductor

suspend fun aplicarApartar(rep: Reproductor, alApartar: List<Int>) {
    rep.apartar(
        alApartar[0], alApartar[1], alApartar[2], alApartar[3]
    )
}
