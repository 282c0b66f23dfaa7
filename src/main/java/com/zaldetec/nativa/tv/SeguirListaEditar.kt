package com.zaldetec.nativa.tv

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App

/**
 * Deja pasar dos frames para que la fila ya esté compuesta y registrada, y
 * entonces enfoca la fila [j] de la ventana de edición si su elemento existe.
 */
internal suspend fun seguirListaEditar(app: App, j: Int, ventana: VentanaLista) {
    withFrameNanos { }
    withFrameNanos { }
    // Row keys count from the window's first row, so j is shifted by ventana.primero.
    val el = app.nav.buscar("lista editar ${j - ventana.primero}") ?: return
    app.nav.enfocar(el)
}
