package com.zaldetec.nativa.pantallas

/** Suelta un envío que no se ha podido convertir: avisa, cierra el mando, para la tele
 *  (sin importar si falla) y cierra el retransmisor. */
internal suspend fun EnvioDlna.Envio.rendido() {
    app.avisar("No se ha podido convertir este vídeo en el móvil.", true)
    MandoTele.cerrar(app)
    // A failure to stop the TV is ignored so the relay below is still closed.
    runCatching { EnTeleDlna.parar(t) }
    // Y se cierra el retransmisor.
    Retransmisor.cerrar()
}
