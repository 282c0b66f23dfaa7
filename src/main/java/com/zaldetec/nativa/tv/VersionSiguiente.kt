package com.zaldetec.nativa.tv

/** Sube la versión y devuelve la anterior. */
internal suspend fun versionSiguiente(): Int {
    val v = Tv.version
    // With version 5, it becomes 6 and 5 is returned.
    Tv.version = v + 1
    return v
}
