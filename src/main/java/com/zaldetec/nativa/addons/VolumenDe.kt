package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AbiertoDeAddon
import com.zaldetec.nativa.pantallas.leerDeTelegram

/** Lee un trozo de un volumen concreto del archivo montado. */
internal fun volumenDe(addon: AbiertoDeAddon): suspend (Int, Long, Int) -> ByteArray =
    { indice, desde, largo -> leerDeTelegram(listOf(addon.partes[indice]), desde, largo) }
