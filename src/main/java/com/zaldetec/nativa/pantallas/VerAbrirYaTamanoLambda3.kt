package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.motor.MotorTorrent
import java.nio.ByteBuffer

/**
 * Lectura de bytes con cinco parámetros desde un torrent abierto; `caso`
 * elige el cuerpo de Ver o el de VerSuelto.
 */
class VerAbrirYaTamanoLambda3(private val abierto: MotorTorrent.Abierto, private val caso: Int) : Function5<Any?, Any?, Any?, Any?, Any?, Int> {
    /**
     * Both branches pass the same arguments with the same casts. Any caso other than 0 goes to
     * VerSueltoTamano.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?): Int = when (caso) {
        0 -> VerAbrirYaTamano.leerDeTorrent(abierto, p1 as Long, p2 as Int, p3 as ByteBuffer, p4 as Int, p5 as Function0<*>)
        else -> VerSueltoTamano.leerDeTorrent(abierto, p1 as Long, p2 as Int, p3 as ByteBuffer, p4 as Int, p5 as Function0<*>)
    }
}
