package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow

import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.ui.App

/** Vigila cuándo falta la «suelta» y ya hay un perfil actual. */
internal suspend fun observarSuelta(app: App) {
    // snapshotFlow emits only when the condition changes, so alCambiarSuelta runs once per change
    // to pending, not on every recomposition.
    snapshotFlow { app.suelta == null && Perfiles.actual != null }
        .collect { pendiente ->
            if (pendiente) app.alCambiarSuelta()
        }
}
