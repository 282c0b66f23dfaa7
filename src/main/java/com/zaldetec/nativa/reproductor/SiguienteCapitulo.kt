package com.zaldetec.nativa.reproductor

/** "Ve al siguiente capítulo" cuando el actual termina: el nombre a mostrar,
 *  `abrir` para resolverlo, y opcionalmente `aparte` y `preparar`. */
class SiguienteCapitulo(
    val titulo: String,
    val abrir: suspend () -> String? = { null },
    val aparte: ((() -> Unit) -> Unit)? = null,
    val preparar: ((Boolean) -> Unit)? = null,
)
