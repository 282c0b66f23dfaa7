package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.ui.App
import java.io.File
import kotlin.Pair

/**
 * Corrutina de [preguntarVersionNueva]: descarga la nueva versión mostrando el progreso.
 * Al terminar, guarda el archivo y pasa al paso de instalar; si falla, limpia el progreso y lo dice.
 */
private suspend fun descargaVersionNuevaCorrutina(
    actualizaciones: Actualizaciones,
    context: Context,
    nueva: Actualizaciones.Nueva,
    bajando: MutableState<Int?>,
    apk: MutableState<File?>,
    app: App,
    dice: MutableState<Pair<String, Boolean>?>,
) {
    try {
        val file = actualizaciones.descargar(context, nueva) { bajando.value = it }
        apk.value = file
        bajando.value = null
        // This runs inside the try, so an exception from instalar is also reported as a download
        // failure.
        instalar(app, actualizaciones, dice, file)
    } catch (e: Exception) {
        // Progress is cleared on both paths, so it never stays stuck after an error.
        bajando.value = null
        // Solo los IllegalStateException traen un mensaje apto para mostrarse tal cual
        dice.value = (e.message?.takeIf { e is IllegalStateException }
            ?: "No se ha podido descargar (${e::class.java.simpleName}).") to true
    }
}
