/*
 * Turns an Int from the caller into a jump call. It sends the Int with the stored app, action and
 * list to guiaTvSalto when classId is 0, and to pantallaTvSalto otherwise.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class GuiaTvLambda14 constructor(
    @JvmField val app: App,
    @JvmField val accion: Function1<*, *>,
    @JvmField val lista: List<*>,
    @JvmField val classId: Int,
) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        val intValue = p1 as Int
        return when (classId) {
            0 -> guiaTvSalto(app, accion, lista, intValue)
            else -> pantallaTvSalto(app, accion, lista, intValue)
        }
    }
}
