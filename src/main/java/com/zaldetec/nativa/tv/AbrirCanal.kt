/*
 * Holds a url and headers; drm, archivo, desde and hasta default to null.
 */
package com.zaldetec.nativa.tv

class AbrirCanal(
    val url: String,
    val cabeceras: Map<String, String>,
    val drm: Drm? = null,
    val archivo: ArchivoCanal? = null,
    val desde: Long? = null,
    val hasta: Long? = null,
)
