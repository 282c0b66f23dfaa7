/*
 * Forwards to one of twelve composable calls. All of them take the same captured app, text and
 * flags, followed by the caller's Composer and Int, so classId alone decides which target runs.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

// Despacha a la recomposición elegida por classId.
class FichaLambda42(app: App, s: String, i: Int, i1: Int) : (Any?, Any?) -> Any? {
    val classId: Int = i1
    val app: App = app
    val text: String = s
    val flags: Int = i

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        // Both casts run before the selector is read, so a bad argument throws whatever classId
        // holds.
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> fichaCabecera(app, text, flags, composer, intValue)
            1 -> ajustesAppTexto(app, text, flags, composer, intValue)
            2 -> coleccionesCabecera(app, text, flags, composer, intValue)
            3 -> coleccionesContenido(app, text, flags, composer, intValue)
            4 -> coleccionesPie(app, text, flags, composer, intValue)
            5 -> fichaArchivoAppTexto(app, text, flags, composer, intValue)
            6 -> fichaDetalle(app, text, flags, composer, intValue)
            7 -> personaCabecera(app, text, flags, composer, intValue)
            8 -> personaDetalle(app, text, flags, composer, intValue)
            9 -> seccionesCabecera(app, text, flags, composer, intValue)
            10 -> seccionesContenido(app, text, flags, composer, intValue)
            else -> seccionesPie(app, text, flags, composer, intValue)
        }
    }
}
