/*
 * Passes the current phone number text to Telegram.telefono and returns its result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram

private suspend fun enviarTelefono(numero: MutableState<String>) = Telegram.telefono(numero.value)
