/*
 * Passes clave and deNuevo unchanged to Tmdb.traer, returning its JSON or null.
 */
package com.zaldetec.nativa.catalogo

import org.json.JSONObject

internal suspend fun traerTmdb(clave: String, deNuevo: Boolean): JSONObject? = Tmdb.traer(clave, deNuevo)
