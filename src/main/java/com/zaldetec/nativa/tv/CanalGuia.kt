package com.zaldetec.nativa.tv

/** Un canal de una guía XMLTV: su id, sus nombres y su icono. */
data class CanalGuia(val id: String, val nombres: List<String>, val icono: String)
