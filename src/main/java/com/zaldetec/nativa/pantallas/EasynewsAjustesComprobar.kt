/*
 * Checks an Easynews account away from the calling thread and reports the outcome into observable
 * state as a success or failure text.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.addons.Easynews

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun easynewsAjustesComprobar(
    cuenta: ConexionUsenet.CuentaEasynews,
    dice: MutableState<InfoTexto?>
) {
    // The probe runs on Dispatchers.IO, and dice is assigned only after withContext returns, back
    // in the caller's context.
    val msg = withContext(context = Dispatchers.IO) {
        Easynews.probar(cuenta)
    }
    // A null message means the account check passed
    dice.value = if (msg == null) bien() else mal(msg)
}
