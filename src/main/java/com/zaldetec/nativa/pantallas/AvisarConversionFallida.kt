/*
 * Warns that this video could not be converted on the phone, then runs MandoTele.cerrar and
 * EnTeleBasica.parar in that order.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

fun avisarConversionFallida(app: App) {
    app.avisar("No se ha podido convertir este vídeo en el móvil.", true)
    MandoTele.cerrar(app)
    EnTeleBasica.parar(app)
}
