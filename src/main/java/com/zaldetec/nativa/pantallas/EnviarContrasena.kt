/*
 * Passes the state's current password text to Telegram.contrasena and returns its result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram

private suspend fun enviarContrasena(clave: MutableState<String>) = Telegram.contrasena(clave.value)
