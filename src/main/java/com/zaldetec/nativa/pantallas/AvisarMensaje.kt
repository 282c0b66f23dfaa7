/*
 * Shows any given message through app.avisar, always with the flag set to true.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

fun avisarMensaje(app: App, mensaje: String) {
    app.avisar(mensaje, true)
}
