package com.zaldetec.nativa.pantallas

/** Filtros del panel "Explorar". */
data class FiltrosExplorar(
    val tipo: String = "ambas",
    val generos: List<String> = emptyList(),
    val todos: Boolean = true,
    val desde: Int? = null,
    val hasta: Int? = null,
    val nota: Double = 0.0,
    val votos: Int = 0,
    val idioma: String = "",
    val duracion: Int = 0,
    val personas: List<Pair<String, String>> = emptyList(),
    val orden: String = "popularidad",
    val asc: Boolean = false,
)
