package com.zaldetec.nativa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.Navegador

/** Sigue el foco del navegador mientras dure la corrutina. */
suspend fun seguirFocoEnBarra(nav: Navegador, barra: GrupoUi, app: App, ultimo: MutableState<Elemento?>) {
    // Emits only when nav.foco changes. Collecting suspends until the caller is cancelled.
    snapshotFlow { nav.foco }.collect(SeguirLaBarraCollector(barra, app, ultimo))
}
