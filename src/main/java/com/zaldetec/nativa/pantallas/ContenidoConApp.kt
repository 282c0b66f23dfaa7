/*
 * Supplies composable bodies for settings, release and Usenet sections that need the app and a
 * float. The id chosen at construction picks one of eleven content functions, and each gets the
 * app, the float and the composer pair unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

/** Composable content that captures the app and a float; [classId] picks which body runs. */
class ContenidoConApp(
    private val app: App,
    private val amount: Float,
    private val classId: Int,
) : Function2<Any?, Any?, Any> {

    /**
     * The first argument must be a Composer and the second a boxed Int change mask; any other
     * types throw ClassCastException. Ids 10 and above, and any negative id, all reach
     * contenidoUsenetDescargas.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any {
        val composer = arg1 as Composer
        val changed = arg2 as Int
        return when (classId) {
            0 -> contenidoAjustesGeneral(app, amount, composer, changed)

            1 -> contenidoEstrenosAvisos(app, amount, composer, changed)

            2 -> contenidoEstrenosFuentes(app, amount, composer, changed)

            3 -> contenidoAjustesPantalla(app, amount, composer, changed)

            4 -> contenidoAjustesReproduccion(app, amount, composer, changed)

            5 -> contenidoAjustesSubtitulos(app, amount, composer, changed)

            6 -> contenidoAjustesCuenta(app, amount, composer, changed)

            7 -> contenidoAjustesSistema(app, amount, composer, changed)

            8 -> contenidoUsenetServidor(app, amount, composer, changed)

            9 -> contenidoUsenetConexion(app, amount, composer, changed)

            else -> contenidoUsenetDescargas(app, amount, composer, changed)
        }
    }
}
