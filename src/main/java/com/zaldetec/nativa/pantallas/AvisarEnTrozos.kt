package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/** Avisa con [m] mientras se convierte en trozos, marcado como aviso. */
suspend fun avisarEnTrozos(app: App, m: String) {
    // Passing true is what marks the message as a warning.
    app.avisar(m, true)
}
