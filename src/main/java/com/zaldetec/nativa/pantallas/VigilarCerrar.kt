package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

// Si el mando sigue abierto, se cierra.
private suspend fun vigilarCerrar(app: App) {
    // Checking abierto first makes this a no-op when nothing is open.
    if (MandoTele.abierto != null) MandoTele.cerrar(app)
}
