package com.zaldetec.nativa.datos

/** Marcas de reloj: confianza, uso y arranque. */
data class Reloj(val confianza: Long, val uso: Long, val arranque: Long)
