/*
 * Two seconds after start-up, runs the Telegram setup only if Telegram.hayAlguno() holds or some
 * Servidor access has tipo "telegram". If Telegram.yo is still null after preparar, it may show a
 * notice and stops; otherwise it connects the bots and refreshes the catalogue.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Servidor
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App

import kotlinx.coroutines.delay

// Telegram al arrancar: prepara la sesión y, si la hay, conecta los bots y
// actualiza el catálogo.
internal suspend fun arrancarTelegram(app: App) {
    delay(2_000)
    try {
        if (!Telegram.hayAlguno() && Servidor.accesos().values.none { it["tipo"] == "telegram" }) return
        Telegram.preparar()
        if (Telegram.yo == null) {
            // The notice shows only when Dedicados.titulos is empty and hayAlguno() is true;
            // either way the setup ends here.
            if (Dedicados.titulos.isEmpty() && Telegram.hayAlguno()) app.avisar("Conecta tu Telegram en Ajustes para traer tu catálogo.")
            return
        }
        Bots.conectar()
        Bots.actualizarCatalogo(false)
    } catch (e: Exception) {
        // Any exception is only logged, so start-up carries on.
        Log.w("PlayerStream", "Telegram al arrancar: " + e.message)
    }
}
