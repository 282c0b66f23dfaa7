package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.TelegramDeAddon

/**
 * Vuelve a llamar a Telegram con el cambio ya puesto en juego.
 * Se lanza al salir de los ajustes con las claves cambiadas.
 */
internal suspend fun AddonTuTelegram.reconectarAlCambiar(tg: TelegramDeAddon) {
    // Sets no key itself; the caller runs ponerLlave beforehand.
    tg.conectar()
}
