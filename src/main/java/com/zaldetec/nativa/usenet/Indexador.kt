package com.zaldetec.nativa.usenet

import java.net.URI

/** Un indexador Newznab: su nombre, la dirección de su API y la clave. */
data class Indexador(val nombre: String, val url: String, val clave: String) {
    /** El nombre que se enseña: el suyo o, si no tiene, el servidor de su dirección. */
    val visible: String
        get() = nombre.ifBlank { runCatching { URI(url.trim()).host }.getOrNull() ?: url }
}
