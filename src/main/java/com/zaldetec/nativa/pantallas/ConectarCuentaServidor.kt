/*
 * Links the account to a server by a pairing code, or, when a password is used, only reads which
 * kind of sign-up the server asks for. It requests a code, shows it, and asks every 3 s until it
 * is approved or runs out, then fetches a new code on its own. Once approved, it saves the server
 * choice if needed, downloads the data, closes the top screen and reports the result. Code, status
 * and the red flag are shared state written at each step.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.FalloCuenta
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.delay

/** Busca el código del servidor, espera a que lo aceptes, y baja todo. */
suspend fun conectarCuentaServidor(
    app: App, alConectar: (() -> Unit)?, usado: MutableState<String>,
    codigo: MutableState<String>, estado: MutableState<String>,
    rojo: MutableState<Boolean>, conClave: MutableState<Boolean>,
    modoRegistro: MutableState<String>, pideInvitacion: MutableState<Boolean>,
    hayCorreo: MutableState<Boolean>, correoObligatorio: MutableState<Boolean>,
    otro: String, servidor: String, cuenta: Cuenta,
    elegido: MutableState<Any?>, guardarOtro: MutableState<Any?>,
    otroNombre: MutableState<Any?>,
) {
    val direccion = usado.value
    // Returns Unit, so return fallo(...) shows the message in red and ends the function in one
    // step.
    fun fallo(msg: String) { codigo.value = ""; estado.value = msg; rojo.value = true }
    if (direccion.isEmpty()) {
        codigo.value = ""; estado.value = "Escribe la dirección del servidor."; rojo.value = false
        return
    }

    // Con clave: solo ver qué forma de registro pide este servidor.
    if (conClave.value) {
        codigo.value = ""; estado.value = ""; rojo.value = false
        val h = cuenta.hola(direccion)
        // If hola returns null, the previous sign-up flags are left as they were.
        if (h != null) {
            // A missing or empty modo_registro counts as "abierto"; only "invitacion" turns on the
            // invitation field.
            modoRegistro.value = h.optString("modo_registro").ifEmpty { "abierto" }
            pideInvitacion.value = modoRegistro.value == "invitacion"
            hayCorreo.value = h.optBoolean("correo")
            correoObligatorio.value = h.optBoolean("registro_con_correo")
        }
        return
    }
    while (true) {
        estado.value = "Pidiendo el código…"; rojo.value = false
        val vinculo = try {
            cuenta.vincularPedir(direccion)
        } catch (e: FalloCuenta) {
            return fallo(
                if (e.codigo == 404)
                    "Este servidor no admite vincular con código: entra con usuario y contraseña."
                else e.message ?: "?",
            )
        }
        codigo.value = vinculo.codigo
        estado.value = "Esperando la aprobación…"
        // Preguntar cada 3 s hasta que apruebes; no hay que tocar nada.
        val limite = System.currentTimeMillis() + (vinculo.dura - 5) * 1000L
        val json = run {
            while (System.currentTimeMillis() < limite) {
                delay(3000)
                try {
                    cuenta.vincularMirar(vinculo)?.let { return@run it }
                } catch (e: FalloCuenta) {
                    // Other failures are ignored and the checks go on.
                    if (e.codigo == 404) return@run null  // pedir otro código
                }
            }
            null
        } ?: continue  // se acabó el tiempo o el código no sirve: uno nuevo, solo
        codigo.value = ""
        // Saved before downloading, so the choice stays even if traer fails.
        guardarSiToca(otro, servidor, cuenta, elegido, guardarOtro, otroNombre)
        estado.value = "Trayendo tus datos…"
        // Any exception here is shown in red, and the loop is not retried.
        val resultado = try { cuenta.traer(json) } catch (e: Exception) {
            rojo.value = true; estado.value = e.message ?: "?"; return
        }
        cambiado = true
        app.cerrarEncima()
        app.avisar(resultado)
        alConectar?.invoke()
        return
    }
}
