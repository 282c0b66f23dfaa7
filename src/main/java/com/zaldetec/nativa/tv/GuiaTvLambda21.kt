/*
 * Defers a text call by passing the stored string to one of six functions chosen by classId. Ids
 * outside 0 to 4 run pantallaTvTextoD.
 */
package com.zaldetec.nativa.tv

class GuiaTvLambda21 constructor(@JvmField val texto: String, @JvmField val classId: Int) : Function0<Any?> {
    override operator fun invoke(): Any? = when (classId) {
        0 -> guiaTvTexto(this.texto)
        1 -> agendaTvTexto(this.texto)
        2 -> pantallaTvTextoA(this.texto)
        3 -> pantallaTvTextoB(this.texto)
        4 -> pantallaTvTextoC(this.texto)
        else -> pantallaTvTextoD(this.texto)
    }
}
