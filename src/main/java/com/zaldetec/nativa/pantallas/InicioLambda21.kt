/*
 * Presents twelve captured values as a Composer-and-Int function and forwards them unchanged, in
 * field order, to one of three functions in InicioKt, followed by the Composer and the Int.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App

// Dispatches to the lambda body selected by classId.
public final class InicioLambda21(
    val app: App,
    val texto: String,
    val otroTexto: String,
    val accion: Function0<*>,
    val opcion: Boolean,
    val otraAccion: Function0<*>,
    val alElegir: Function1<*, *>,
    val opcion1: Boolean,
    val opcion2: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(primero: Any?, segundo: Any?): Any? {
        val i = classId
        // The Composer is cast before branching, so a wrong first argument fails for every
        // classId; the Int cast happens inside each branch.
        val composer = primero as Composer
        // changed, changed1 and defaults are fixed at construction and travel alongside the live
        // Int from the second argument, not instead of it. Any classId besides 0 and 1 reaches the
        // third target.
        return when (i) {
            0 -> {
                val intValue = segundo as Int
                InicioKt.`$r8$lambda$AvnNYXaIOEtitBwgaKOa7JEYuII`(app, texto, otroTexto, accion, opcion, otraAccion,
                    alElegir, opcion1, opcion2, changed, changed1, defaults, composer, intValue)
            }
            1 -> {
                val intValue = segundo as Int
                InicioKt.`$r8$lambda$mDleuRA35fVb_4XdeUzW3IqKQTs`(app, texto, otroTexto, accion, opcion, otraAccion,
                    alElegir, opcion1, opcion2, changed, changed1, defaults, composer, intValue)
            }
            else -> {
                val intValue = segundo as Int
                InicioKt.`$r8$lambda$MRv_iv_Mc0c70KaLWk15U79idAQ`(app, texto, otroTexto, accion, opcion, otraAccion,
                    alElegir, opcion1, opcion2, changed, changed1, defaults, composer, intValue)
            }
        }
    }
}
