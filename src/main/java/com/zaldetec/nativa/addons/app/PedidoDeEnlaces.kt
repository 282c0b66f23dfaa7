package com.zaldetec.nativa.addons.app

/**
 * Lo necesario para pedir los enlaces de un título a sus addons.
 */
class PedidoDeEnlaces(
    val tipo: String,
    val tmdb: String,
    val temporada: Int?,
    val episodio: Int?,
    val titulos: List<String>,
    val tituloCapitulo: String?,
    val temporadas: Int?,
    val buscarObras: (suspend (titulo: String) -> ObrasDelBuscador?)? = null,
)
