/*
 * Searches for DLNA devices and passes each one found, with both lists, to
 * EnTeleEnviar.anadirDlna.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App

// Busca teles DLNA en la red.
internal suspend fun buscarDlnas(
    app: App,
    dlnas: SnapshotStateList<EnTeleDlna.TeleDlna>,
    todas: SnapshotStateList<ListaTeles.Hallada>,
) {
    // Unlike buscarDlnaDeAirPlay, which calls buscarEn with one address, this calls buscar with no
    // address.
    EnTeleDlna.buscar { dlna -> com.zaldetec.nativa.pantallas.EnTeleEnviar.anadirDlna(app, dlnas, todas, dlna) }
}
