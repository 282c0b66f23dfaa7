package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.launch

// Busca teles AirPlay en la red; por cada una hallada busca tambien sus DLNA.
internal suspend fun buscarAirPlay(
    app: App,
    aps: SnapshotStateList<AirPlay.Tele>,
    todas: SnapshotStateList<ListaTeles.Hallada>,
    dlnas: SnapshotStateList<EnTeleDlna.TeleDlna>,
) {
    EnTeleAirPlay.buscar(app) { tele ->
        com.zaldetec.nativa.pantallas.EnTeleEnviar.anadir(app, todas, aps, tele, ListaTeles.Hallada(ListaTeles.Via.AIRPLAY, tele.nombre, tele.direccion, tele))
        // Launched in app.nav.alcance, so buscarAirPlay neither waits for this lookup nor cancels
        // it when it is itself cancelled.
        app.nav.alcance.launch { buscarDlnaDeAirPlay(tele, app, dlnas, todas) }
    }
}
