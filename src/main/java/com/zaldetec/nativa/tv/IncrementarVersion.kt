package com.zaldetec.nativa.tv

/** Sube el contador de versión de [Tv]. */
fun incrementarVersion() {
    Tv.version++
}
