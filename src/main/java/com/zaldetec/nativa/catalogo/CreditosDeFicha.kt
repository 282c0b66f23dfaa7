package com.zaldetec.nativa.catalogo

import org.json.JSONObject

// Créditos de la ficha; si todavía no se sabe de TVDB, quedan marcados como incompletos.
suspend fun creditosDeFicha(
    e: JSONObject,
    idioma: String,
    peli: Boolean,
    t: FichaDeTvdb,
    sinSaberTvdb: Boolean,
): JSONObject =
    Libre.creditos(e, idioma, !peli, t).apply {
        // The flag goes on the object that creditos returned, only while TVDB is unknown.
        if (sinSaberTvdb) put("_incompleta", true)
    }
