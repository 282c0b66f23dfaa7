package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.local.CajaLocal
import com.zaldetec.nativa.motor.Descomprimido
import java.nio.ByteBuffer

/**
 * Lectura de bytes con cinco parámetros; el origen capturado es un lector
 * local o un descomprimido según `caso`.
 */
class VerAbrirYaTamanoLambda1(private val caso: Int, private val origen: Any?) : Function5<Any?, Any?, Any?, Any?, Any?, Int> {
    /**
     * p1..p5 are cast as Long, Int, ByteBuffer, Int and Function0, in that order, for both
     * sources.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?): Int = when (caso) {
        // caso 0 needs origen to be a CajaLocal.Lector. Every other caso casts it to
        // Descomprimido.
        0 -> VerAbrirYaTamano.leerDeLector(origen as CajaLocal.Lector, p1 as Long, p2 as Int, p3 as ByteBuffer, p4 as Int, p5 as Function0<*>)
        else -> VerAbrirYaTamano.leerDeDescomprimido(origen as Descomprimido, p1 as Long, p2 as Int, p3 as ByteBuffer, p4 as Int, p5 as Function0<*>)
    }
}
