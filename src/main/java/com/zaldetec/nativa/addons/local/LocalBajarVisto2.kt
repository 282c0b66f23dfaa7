/*
 * Reads up to max bytes at offset pos from part i of the request alone, through leerDeTelegram.
 */
package com.zaldetec.nativa.addons.local

import com.zaldetec.nativa.pantallas.leerDeTelegram
import com.zaldetec.nativa.telegram.Bots

internal class LocalBajarVisto2(private val pedido: Bots.Pedido) {
    suspend operator fun invoke(i: Int, pos: Long, max: Int): ByteArray =
        leerDeTelegram(listOf(pedido.partes[i]), pos, max)
}
