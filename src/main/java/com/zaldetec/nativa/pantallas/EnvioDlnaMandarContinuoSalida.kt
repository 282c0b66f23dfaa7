/*
 * Opens MandoTele with the nombre of en.t, en.q, en.e and a control built from EnvioDlna.mando.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

internal suspend fun envioDlnaMandarContinuoSalida(app: App, en: EnvioDlna.Envio) {
    MandoTele.abrir(app, en.t.nombre, en.q, en.e, EnTeleDlna.control(en.t, EnvioDlna.mando(en)))
}
