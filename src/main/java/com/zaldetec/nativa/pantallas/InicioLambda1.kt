/*
 * Presents the captured cabecera as a one-argument function that takes an Obra and returns
 * whatever the chosen static function returns.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra

// Dispatches to the lambda body selected by classId.
public final class InicioLambda1(val cabecera: Cabecera, val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(valor: Any?): Any? {
        // Any classId besides 0 and 1, negative values included, takes the else branch.
        return when (classId) {
            0 -> InicioKt.`$r8$lambda$90jOZ4OrUNLwkpbk5qlhOVy59kA`(cabecera, valor as Obra)
            1 -> SeccionesKt.`$r8$lambda$8DHlEXpcJTHWqeK_moD7GOKu8yw`(cabecera, valor as Obra)
            else -> SeccionesKt.`$r8$lambda$CB_ibY6gZ_YXfEbLgWD3zV7LaaA`(cabecera, valor as Obra)
        }
    }
}
