package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.ui.App

/**
 * Cuando aparece una pregunta de traslado (fuera de la carga), espera 600 ms y, si sigue pendiente,
 * la muestra.
 */
internal suspend fun playerStreamApp11(app: App) {

        fun preguntaPendiente(it: App): Traslado.Pregunta? {
            val que: Traslado.Pregunta? = if (it.suelta == "carga") null else (Traslado.pregunta)
            return que
        }
        // Loading maps to null, so a question still pending after loading ends emits again.
        snapshotFlow { preguntaPendiente(app) }.collect(PlayerStreamApp11Collector(app))
    }
