package com.zaldetec.nativa.addons.app

import com.zaldetec.nativa.motor.MotorNativo

/** Un archivo abierto de un addon: su nombre, sus partes en Telegram y qué hacer al cerrarlo. */
class AbiertoDeAddon(
    val nombre: String,
    val partes: List<MotorNativo.ParteTg>,
    val alCerrar: () -> Unit,
)
