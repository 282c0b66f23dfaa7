package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App

// Desde un AirPlay hallado, busca los DLNA en su misma direccion.
internal suspend fun buscarDlnaDeAirPlay(
    tele: AirPlay.Tele,
    app: App,
    dlnas: SnapshotStateList<EnTeleDlna.TeleDlna>,
    todas: SnapshotStateList<ListaTeles.Hallada>,
) {
    val direccion = tele.direccion
    // Only this AirPlay's address is searched; results land in the same dlnas and todas lists as
    // the general DLNA search.
    EnTeleDlna.buscarEn(direccion) { dlna -> com.zaldetec.nativa.pantallas.EnTeleEnviar.anadirDlna(app, dlnas, todas, dlna) }
}
