package com.zaldetec.nativa.datos

/** Una pieza de un cajón que se recorta: su clave, su último uso (en segundos) y lo que ocupa. */
data class Pieza(val clave: String, val uso: Long, val bytes: Long)
