package com.zaldetec.nativa.reproductor

/** Capítulos seguidos que han empezado solos, sin tocar nada, y el temporizador de apagado. */
object Seguidos {
    var sinTocar = 0
    var temporizador = 0
    var temporizadorFin: Long? = null
}
