package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.motor.MotorTorrent

/**
 * Acciones sin argumentos sobre un torrent abierto; `caso` elige entre las
 * de Ver y las de VerSuelto.
 */
class VerAbrirYaTamanoLambda4(private val abierto: MotorTorrent.Abierto, private val caso: Int) : Function0<Any?> {
    /**
     * 0 and 2 return the size, while 1 and every value above 2 close. Values of 2 or more use
     * VerSueltoTamano.
     */
    override fun invoke(): Any? = when (caso) {
        0 -> VerAbrirYaTamano.tamanoTorrent(abierto)
        1 -> VerAbrirYaTamano.cerrarTorrent(abierto)
        2 -> VerSueltoTamano.tamanoTorrent(abierto)
        else -> VerSueltoTamano.cerrarTorrent(abierto)
    }
}
