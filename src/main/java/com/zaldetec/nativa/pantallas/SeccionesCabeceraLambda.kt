/*
 * Packs a Cabecera and its changed bits into a Composer callback. Kind 0 forwards to
 * cabeceraRestart and every other kind to coleccionCabeceraRestart, passing the call-time composer
 * and flags through unchanged.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

public class SeccionesCabeceraLambda(
    private val cabecera: Cabecera,
    private val changed: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int): Unit {
        when (kind) {
            0 -> cabeceraRestart(cabecera, changed, composer, flags)
            else -> coleccionCabeceraRestart(cabecera, changed, composer, flags)
        }
    }
}
