package com.zaldetec.nativa.tv

/** Un canal de un portal Stalker. */
data class CanalStalker(
    val id: String,
    val nombre: String,
    val genero: String,
    val logo: String,
    val numero: Int?,
    val epg: String,
    /** Comando del canal en el portal. */
    val cmd: String,
)
