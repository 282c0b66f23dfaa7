package com.zaldetec.nativa.catalogo

/**
 * Passes clave and deNuevo unchanged to Tmdb.traer.
 */
internal suspend fun traerTmdb(clave: String, deNuevo: Boolean): Any? = Tmdb.traer(clave, deNuevo)
