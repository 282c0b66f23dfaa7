package com.zaldetec.nativa.tv

import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.ui.App

suspend fun panelCanalesFocus(app: App, iActual: Int, ventanaC: VentanaLista) {
    // Espera fotogramas (como mucho 30) y, desde el tercero, enfoca la fila
    // "encima canales N" de la ventana visible en cuanto esté montada.
    repeat(30) {
        withFrameNanos { }
        if (it >= 2) {
            // Row index within the visible window, e.g. iActual 12 with primero 10 gives "encima
            // canales 2"; negative iActual counts as 0.
            val iFoco = iActual.coerceAtLeast(0) - ventanaC.primero
            val destino = app.nav.buscar("encima canales $iFoco")
            if (destino != null) {
                app.nav.enfocar(destino)
                return
            }
        }
    }
}
