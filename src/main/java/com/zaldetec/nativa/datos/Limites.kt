package com.zaldetec.nativa.datos

// Límites y funciones activas según el plan.

data class Limites(
    val perfiles: Int?, val creador: Boolean, val tvExtras: Boolean,
    val favoritosTv: Boolean, val server: Boolean, val ventanaFlotante: Boolean,
    val plan: String,
)
