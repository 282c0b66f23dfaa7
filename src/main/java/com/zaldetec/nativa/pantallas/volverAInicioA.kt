/*
 * Switches the app to the Inicio view with app.ir, nothing more.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Vista

// Vuelve a Inicio.
internal suspend fun volverAInicioA(app: App) {
    app.ir(Vista.Inicio)
}
