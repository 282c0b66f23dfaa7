/*
 * Captures three Ints and acts as content taking a Composer and change flags; classId 0 or 1 picks
 * a helper, and any other id takes the second collection-content helper.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class InicioLambda74(val first: Int, val second: Int, val third: Int, val classId: Int) :
    Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val id = classId
        val composer = p1 as Composer
        val changed = p2 as Int
        return when (id) {
            0 -> inicioIntsContent(first, second, third, composer, changed)
            1 -> coleccionDentroFirstContent(first, second, third, composer, changed)
            else -> coleccionDentroSecondContent(first, second, third, composer, changed)
        }
    }
}
