package com.zaldetec.nativa.reproductor

import com.zaldetec.nativa.catalogo.Logo

/**
 * Detalles de un vídeo para mostrar en el reproductor.
 */
class DetallesVideo(
    val titulo: String,
    val logo: Logo? = null,
    val capitulo: String? = null,
    val emision: String? = null,
    val datos: List<String> = emptyList(),
    val nota: Double? = null,
    val estado: String? = null,
    val cadenas: String? = null,
    val dinero: List<String> = emptyList(),
    val sinopsis: String = "",
    val reparto: List<PersonaDetalles> = emptyList(),
)
