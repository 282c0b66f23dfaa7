package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App

// Busca ChromeCast en la red y anade cada uno hallado a las listas.
internal suspend fun buscarCasts(
    casts: SnapshotStateList<EnTeleBasica.TeleCast>,
    app: App,
    todas: SnapshotStateList<ListaTeles.Hallada>,
) {
    // The Cast's ip serves as the Hallada address here. Unlike the Tele search, this search also
    // needs app.
    EnTeleBasica.buscar(app) { cast -> com.zaldetec.nativa.pantallas.EnTeleEnviar.anadir(app, todas, casts, cast, ListaTeles.Hallada(ListaTeles.Via.CAST, cast.nombre, cast.ip, cast)) }
}
