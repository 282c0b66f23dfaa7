package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App

// Busca Player Stream en la red y anade cada Tele hallado a las listas.
internal suspend fun buscarTeles(
    teles: SnapshotStateList<EnTele.Tele>,
    app: App,
    todas: SnapshotStateList<ListaTeles.Hallada>,
) {
    // Each Tele found goes to its own list and, as a PLAYERSTREAM Hallada with its name and
    // address, to todas.
    EnTele.buscar { tele -> com.zaldetec.nativa.pantallas.EnTeleEnviar.anadir(app, todas, teles, tele, ListaTeles.Hallada(ListaTeles.Via.PLAYERSTREAM, tele.nombre, tele.direccion, tele)) }
}
