package com.zaldetec.nativa.reproductor

import java.io.File

/** Un subtítulo de fuera del vídeo (de un addon): su idioma, su nombre, de dónde y cómo bajarlo. */
class SubFuera(
    val idioma: String,
    val texto: String,
    val url: String,
    val codigo: String,
    val bajar: suspend () -> File,
)
