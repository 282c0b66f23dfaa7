/*
 * Holds one addon's state in mutable fields and round-trips it through a JSONObject: json() writes
 * every field, and de() reads them back with opt defaults, so missing keys become empty strings or
 * zero.
 */
package com.zaldetec.nativa.addons

import org.json.JSONObject

/** Estado de un addon, convertible a JSON con [json] y de vuelta con [Companion.de] */
class EstadoAddon(
    var nombre: String = "",
    var version: String = "",
    var titulos: Int = 0,
    var mirado: Long = 0,
    var error: String? = null,
    var manifiesto: JSONObject? = null,
    var versionCatalogo: String = "",
) {
    /**
     * A null error or manifiesto is written as JSONObject.NULL, so the key is kept and de() reads
     * it back as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("nombre", nombre).put("version", version)
        .put("titulos", titulos).put("mirado", mirado)
        .put("error", error ?: JSONObject.NULL)
        .put("manifiesto", manifiesto ?: JSONObject.NULL)
        .put("version_catalogo", versionCatalogo)

    companion object {
        // isNull is checked first, so a stored NULL or a missing error key gives null instead of a
        // string.
        fun de(o: JSONObject) = EstadoAddon(
            o.optString("nombre"), o.optString("version"),
            o.optInt("titulos"), o.optLong("mirado"),
            if (o.isNull("error")) null else o.optString("error"),
            o.optJSONObject("manifiesto"),
            o.optString("version_catalogo"),
        )
    }
}
