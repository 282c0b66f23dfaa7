package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshotFlow

import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.ui.App

/** Vigila cuándo falta la «suelta» y ya hay un perfil actual. */
internal suspend fun observarSuelta(app: App) {
    // snapshotFlow emits only when the condition changes, so the collector runs once per change,
    // not on every recomposition.
    snapshotFlow { app.suelta == null && Perfiles.actual != null }
        .collect(PlayerStreamApp15Collector(app))
}
