/*
 * Passes each read of up to max bytes from a position straight to the window's trozo.
 */
package com.zaldetec.nativa.motor

import com.zaldetec.nativa.motor.Dentro.Ventana

internal class DentroEntradasArjLeer1(private val `$v`: Ventana) : suspend (Long, Int) -> ByteArray {

    override suspend fun invoke(desde: Long, max: Int): ByteArray = `$v`.trozo(desde, max)
}
