package com.zaldetec.nativa.addons

/**
 * Un enlace de reproducción propuesto por un addon.
 */
data class Enlace(
    val addon: String,
    val nombreAddon: String,
    val url: String?,
    val magnet: String?,
    val hoster: Boolean,
    val indice: Int?,
    val cabeceras: Map<String, String>,
    val idiomas: List<String>,
    val resolucion: String,
    val peso: String,
    val fichero: String,
    val sinNombre: Boolean,
    val rango: String,
    val audio: String,
    val descarga: Boolean,
    val enElDebrid: Boolean,
    val clave: String,
    val tamano: Long,
    val claveArchivo: String = "",
    val grupo: String = "",
    val subs: List<Pair<*, *>> = emptyList(),
    val n: Int = 0,
    val debrid: String? = null,
    val origen: String = "",
    val texto: String = "",
    val suTexto: Boolean = false,
    val caido: Boolean = false,
    val semillas: Int? = null,
    val nzb: String? = null,
    val servidores: List<String> = emptyList(),
    val nube: String? = null,
    val viaNube: Boolean = false,
    val hayQueEsperar: Boolean = false,
    val alInstante: Boolean = false,
) {
    /** Solo cuenta [suTexto] si además hay [texto]. */
    val soloSuTexto: Boolean get() = suTexto && texto.length > 0

    /** Un enlace con magnet es un torrent. */
    val torrent: Boolean get() = magnet != null
}
