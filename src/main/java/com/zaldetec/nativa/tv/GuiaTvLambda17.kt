/*
 * Defers a call with three Long values, running guiaTvTiempo when classId is 0 and guiaTvIntervalo
 * for any other id.
 */
package com.zaldetec.nativa.tv

class GuiaTvLambda17 constructor(
    @JvmField val primero: Long,
    @JvmField val segundo: Long,
    @JvmField val tercero: Long,
    @JvmField val classId: Int,
) : Function0<Any?> {
    override operator fun invoke(): Any? = when (classId) {
        0 -> guiaTvTiempo(primero, segundo, tercero)
        else -> guiaTvIntervalo(primero, segundo, tercero)
    }
}
