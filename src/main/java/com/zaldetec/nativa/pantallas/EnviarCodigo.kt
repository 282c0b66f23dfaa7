/*
 * Reads the code typed into the state and passes it to Telegram.codigo.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.telegram.Telegram

private suspend fun enviarCodigo(codigo: MutableState<String>) = Telegram.codigo(codigo.value)
