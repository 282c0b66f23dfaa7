package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AbiertoDeAddon
import com.zaldetec.nativa.pantallas.leerDeTelegram

// Lee de Telegram la parte i del archivo abierto.
suspend fun leerParte(
    ab: AbiertoDeAddon,
    i: Int,
    posicion: Long,
    total: Int
) = leerDeTelegram(listOf(ab.partes[i]), posicion, total)
