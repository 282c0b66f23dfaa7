/*
 * Forwards the query and Telegram handle unchanged to AddonTuTelegram.buscar.
 */
package com.zaldetec.addon.tutelegram

import com.zaldetec.nativa.addons.app.TelegramDeAddon

internal suspend fun buscarTodas(
    tg: TelegramDeAddon,
    q: String,
) = AddonTuTelegram.buscar(tg, q)
