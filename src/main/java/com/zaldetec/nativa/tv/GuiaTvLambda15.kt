/*
 * Adapts a four-argument call (Int, Boolean, Composer, Int) to one of three table or row renderers
 * chosen by classId.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer

// Composable lambda #15
class GuiaTvLambda15 constructor(
    @JvmField val classId: Int,
    @JvmField val primero: Any?,
    @JvmField val segundo: Any?,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        p4: Any?
    ): Any? = when (classId) {
        // The stored values must be a List and a String for ids 0 and 1, and a LongArray and a
        // MiLista for any other id.
        0 -> guiaTvTabla(primero as List<*>, segundo as String, p1 as Int, p2 as Boolean, p3 as Composer?, p4 as Int)
        1 -> pantallaTvTabla(primero as List<*>, segundo as String, p1 as Int, p2 as Boolean, p3 as Composer?, p4 as Int)
        else -> misListasUiFila(primero as LongArray, segundo as MiLista, p1 as Int, p2 as Boolean, p3 as Composer?, p4 as Int)
    }
}
