package com.zaldetec.nativa.addons.app

/** Las obras que el buscador encuentra para un texto; [completo] si no quedó nada sin recorrer. */
class ObrasDelBuscador(val completo: Boolean, val obras: List<ObraDelBuscador>)

/** Una obra del buscador ("pelicula" o "serie") con sus títulos en los idiomas pedidos. */
data class ObraDelBuscador(val tipo: String, val tmdb: String, val titulos: List<String>)
