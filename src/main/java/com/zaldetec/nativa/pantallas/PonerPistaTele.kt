package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/**
 * Extraído de [Mando]: intenta cambiar la pista de la tele y, si devuelve un motivo de
 * fallo o lanza una excepción, lo avisa.
 */
internal suspend fun ponerPistaTele(tele: ControlTele, pista: PistaTele, app: App) {
    // Null means the track changed; an exception becomes a fixed message instead of reaching the
    // caller.
    val razonFallo: String? = try {
        tele.ponerPista(pista)
    } catch (e: Exception) {
        "No se ha podido cambiar en la tele."
    }
    if (razonFallo != null) app.avisar(razonFallo, true)
}
