package com.zaldetec.nativa.nav

import androidx.compose.runtime.withFrameNanos

/** Espera un frame y, si el foco sigue en el elemento quitado y [otro] sigue en el árbol y adjuntado, lo enfoca. */
internal suspend fun enfocarDiferido(nav: Navegador, el: ElementoUi, otro: Elemento) {
    // Waits one frame so the removal settles before focus and attachment are checked.
    withFrameNanos {}
    if (nav.foco === el && otro.padre != null && (otro as? ConSitio)?.coords?.isAttached == true) nav.enfocar(otro)
}
