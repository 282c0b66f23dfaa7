package com.zaldetec.nativa.catalogo

import org.json.JSONObject

// Capítulos de la ficha con los datos de TVDB ya resueltos.
suspend fun capitulosDeFicha(
    q: Int,
    e: JSONObject,
    t: FichaDeTvdb,
    idioma: String,
): JSONObject? = Libre.capitulosDe(q, e, t, idioma, false)
