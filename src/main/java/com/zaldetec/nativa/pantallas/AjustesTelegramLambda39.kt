/*
 * Turns a one-argument callback into alCambiar0 for classId 0 or alCambiar1 otherwise, passing
 * Addons, the text and the argument cast to Boolean.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Addons

class AjustesTelegramLambda39(
    val addons: Addons,
    val texto: String,
    val classId: Int
) : (Any?) -> Any {
    override fun invoke(p0: Any?): Any = when (classId) {
        0 -> alCambiar0(addons, texto, p0 as Boolean)
        else -> alCambiar1(addons, texto, p0 as Boolean)
    }
}
