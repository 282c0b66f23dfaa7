/*
 * Makes the same Telegram.codigo call as enviarCodigo, using the state's current text.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram

private suspend fun reenviarCodigo(codigo: MutableState<String>) = Telegram.codigo(codigo.value)
