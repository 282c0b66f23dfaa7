package com.zaldetec.nativa.tv

/**
 * Un canal de una lista M3U: el reproductor recibe la URL más las cabeceras/DRM que declare la lista.
 */
data class CanalM3u(
    val nombre: String,
    val grupo: String = "",
    val logo: String = "",
    val tvgId: String = "",
    /** Valor de tvg-name. */
    val tvgNombre: String = "",
    val numero: Int? = null,
    val url: String,
    val cabeceras: Map<String, String> = emptyMap(),
    /** Modo de archivo (catchup). */
    val catchup: String = "",
    val catchupDias: Int? = null,
    val catchupFuente: String = "",
    /** Protección de esta lista. Vacía = en claro. */
    val proteccion: Map<String, String> = emptyMap(),
) {
    /**
     * Any of these four keys marks the channel as protected, even when its value is empty; other
     * keys do not.
     */
    val protegido get() = proteccion.containsKey("tipo") || proteccion.containsKey("clave") ||
        proteccion.containsKey("legado") || proteccion.containsKey("drm")
}
