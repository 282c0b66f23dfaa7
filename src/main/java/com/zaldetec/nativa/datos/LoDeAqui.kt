package com.zaldetec.nativa.datos

/**
 * Los datos de este dispositivo, por partes.
 */
data class LoDeAqui(
    val perfiles: List<Map<String, Any?>>,
    val progreso: Map<String, Map<String, Any?>>,
    val guardados: Map<String, List<Map<String, Any?>>>,
    val ajustes: Map<String, Map<String, Any?>>,
    val comunes: Map<String, Any?>,
    val addons: List<Any?>,
    val actual: String? = null,
)
