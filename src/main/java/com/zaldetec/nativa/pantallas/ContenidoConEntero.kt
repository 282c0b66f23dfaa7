/*
 * Supplies composable text for section titles and settings labels from a single captured int. The
 * id picks one of ten text functions, and the int, composer and change mask are passed through
 * unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Composable content that captures a single int; [classId] picks which body runs. */
class ContenidoConEntero(
    private val value: Int,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {

    /**
     * Ids 0 to 8 each map to their own function, and every other id, negative ones included, draws
     * textoSeccionesTitulo. A first argument that is not a Composer, or a second that is not an
     * Int, throws ClassCastException.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any {
        val composer = arg1 as Composer
        val changed = arg2 as Int
        return when (classId) {
            0 -> textoAjustesTitulo(value, composer, changed)

            1 -> textoCatalogosTitulo(value, composer, changed)

            2 -> textoAjustesOpcion(value, composer, changed)

            3 -> textoAjustesValor(value, composer, changed)

            4 -> textoAjustesAyuda(value, composer, changed)

            5 -> textoAjustesAviso(value, composer, changed)

            6 -> textoMetadatosTitulo(value, composer, changed)

            7 -> textoUsenetTitulo(value, composer, changed)

            8 -> textoEstrenosTitulo(value, composer, changed)

            else -> textoSeccionesTitulo(value, composer, changed)
        }
    }
}
