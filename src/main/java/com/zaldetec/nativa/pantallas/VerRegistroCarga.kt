package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Mantenimiento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee el registro fuera del hilo principal y lo pone en el cuadro. */
internal suspend fun verRegistroCarga(texto: MutableState<String?>) {
        // The state is set on the caller's context, after the read has returned.
        texto.value = withContext(Dispatchers.IO) {
            Mantenimiento.registro()
        }
    }
