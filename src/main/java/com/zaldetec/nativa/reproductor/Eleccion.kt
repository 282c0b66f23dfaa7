/*
 * Keeps the chosen audio and subtitle tracks and turns them into a JSONObject and back. json
 * writes every field under a snake_case key, and de reads the same keys, so a value passed through
 * json and then de comes back with the same fields.
 */
package com.zaldetec.nativa.reproductor

import org.json.JSONObject

/**
 * Las pistas elegidas: grupo e índice de Media3 para el audio y los datos de
 * la pista de subtítulos.
 */
class Eleccion(
    val audioGrupo: Int,
    val audioIndice: Int,
    val audioIdioma: String,
    val audioNombre: String,
    val subTipo: String,
    val subGrupo: Int = -1,
    val subIndice: Int = -1,
    val subIdioma: String = "",
    val subNombreIdioma: String = "",
    val subUrl: String = "",
    val subCodigo: String = "",
    val subTexto: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("audio_grupo", audioGrupo)
        .put("audio_indice", audioIndice)
        .put("audio_idioma", audioIdioma)
        .put("audio_nombre", audioNombre)
        .put("sub_tipo", subTipo)
        .put("sub_grupo", subGrupo)
        .put("sub_indice", subIndice)
        .put("sub_idioma", subIdioma)
        .put("sub_nombre_idioma", subNombreIdioma)
        .put("sub_url", subUrl)
        .put("sub_codigo", subCodigo)
        .put("sub_texto", subTexto)

    companion object {
        // A null object gives null. Missing keys fall back to -1 for the numbers, "ninguno" for
        // sub_tipo and an empty string for the other text fields, which keeps the subtitle fields
        // in line with the constructor's defaults.
        fun de(o: JSONObject?): Eleccion? = o?.let {
            Eleccion(
                audioGrupo = it.optInt("audio_grupo", -1),
                audioIndice = it.optInt("audio_indice", -1),
                audioIdioma = it.optString("audio_idioma"),
                audioNombre = it.optString("audio_nombre"),
                subTipo = it.optString("sub_tipo", "ninguno"),
                subGrupo = it.optInt("sub_grupo", -1),
                subIndice = it.optInt("sub_indice", -1),
                subIdioma = it.optString("sub_idioma"),
                subNombreIdioma = it.optString("sub_nombre_idioma"),
                subUrl = it.optString("sub_url"),
                subCodigo = it.optString("sub_codigo"),
                subTexto = it.optString("sub_texto"),
            )
        }
    }
}
