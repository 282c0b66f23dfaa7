/*
 * Finishes connecting after a password change: it saves the server choice, downloads the account
 * data, closes twice and reports.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

/** Baja todo del servidor y cierra. */
suspend fun traerDatosCuenta(
    json: JSONObject, app: App, alConectar: (() -> Unit)?,
    otro: String, servidor: String, cuenta: Cuenta,
    elegido: MutableState<Any?>, guardarOtro: MutableState<Any?>,
    otroNombre: MutableState<Any?>,
) {
    // remove returns the removed value, so this is true only when the key existed, and the key
    // never reaches traer.
    val perdidas = json.remove("claves_perdidas") != null
    guardarSiToca(otro, servidor, cuenta, elegido, guardarOtro, otroNombre)
    val s = cuenta.traer(json)
    cambiado = true
    app.cerrarEncima()
    app.cerrarEncima()
    // When keys were lost, the message leaves out the summary s from traer.
    app.avisar(
        if (perdidas) "Contraseña cambiada y cuenta conectada. " +
            "Tus claves guardadas (debrid, TMDB…) hay que ponerlas otra vez."
        else "Contraseña cambiada. $s",
    )
    alConectar?.invoke()
}
