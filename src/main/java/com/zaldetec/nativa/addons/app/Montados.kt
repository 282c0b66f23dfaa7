package com.zaldetec.nativa.addons.app

import com.zaldetec.addon.tutelegram.AddonTuTelegram

/** Los addons de la app que dan enlaces montados (archivos en Telegram). */
object Montados {
    val TODOS: List<AddonDeLaApp> = listOf(AddonTuTelegram)
}
