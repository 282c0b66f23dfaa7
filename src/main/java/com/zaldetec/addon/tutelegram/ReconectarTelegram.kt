package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.TelegramDeAddon

/**
 * Llama a Telegram de nuevo.
 */
internal suspend fun AddonTuTelegram.reconectarTelegram(tg: TelegramDeAddon) {
    // Unlike the save path, it sets no key and shows no message.
    tg.conectar()
}
