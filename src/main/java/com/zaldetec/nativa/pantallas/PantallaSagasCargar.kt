package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

/**
 * Carga las sagas de diez en diez. Cuando en la lista solo están las del trozo recién llegado y el
 * foco no está fuera de la barra, enfoca la primera saga. Al acabar, deja de marcar la carga.
 */
suspend fun pantallaSagasCargar(sagas: SnapshotStateList<JSONObject>, app: App, cargando: androidx.compose.runtime.MutableState<Boolean>) {
    for (trozo in SAGAS.chunked(10)) {
        val partes = sagaTrozo(trozo)
        sagas += partes.filterNotNull()
        // Holds only for the first batch that yields any saga, so later batches never move the
        // focus.
        if (sagas.size == partes.filterNotNull().size) {
            // Two frames give the new rows time to compose before the lookup.
            withFrameNanos { }
            withFrameNanos { }
            val foco = app.nav.foco
            val enEs = foco == null || app.barraGrupo?.contiene(foco) == true
            if (enEs) sagas.firstOrNull()?.let { saga -> app.nav.buscar(nombreDeSaga(saga))?.let { app.nav.enfocar(it) } }
        }
    }
    // Reached only after every batch, even if all of them came back empty.
    cargando.value = false
}
