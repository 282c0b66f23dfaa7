package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.ui.App

/**
 * Mientras no se está cargando, sigue el id del perfil actual y, cada vez que hay uno, pone la tele
 * al día con la cuenta.
 */
internal suspend fun playerStreamApp10(app: App) {

        fun idDelPerfil(it: App): String? {
            val cualQuieroVer: String? = if (it.suelta == "carga") null else (Perfiles.actual?.id)
            return cualQuieroVer
        }
        // snapshotFlow emits only when the id changes, so an unchanged profile never resyncs the
        // TV.
        snapshotFlow { idDelPerfil(app) }.collect(PlayerStreamApp10Collector)
    }
