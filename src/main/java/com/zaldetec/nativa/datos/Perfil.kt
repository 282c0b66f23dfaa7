/*
 * Models a user profile and converts it to and from JSONObject with snake_case keys.
 */
package com.zaldetec.nativa.datos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Perfil(
    val id: String,
    val nombre: String,
    val avatar: Int? = null,
    val orden: Int = 0,
    val infantil: Boolean = false,
    val edad: Int = 7,
    val pinEntrar: Boolean = false,
    val pinAjustes: Boolean = false,
    val propio: String? = null,
    val creados: List<String> = emptyList(),
) {
    /**
     * Splits on space, dot, underscore and hyphen, then joins the uppercased first letters of up
     * to two parts. For example, "ana maría-lópez" gives "AM", and a name with no usable part
     * gives "?".
     */
    val siglas: String get() {
        val partes = nombre.split(' ', '.', '_', '-').filter { it.isNotBlank() }
        return if (partes.isEmpty()) "?"
        else partes.take(2).joinToString("") { it.first().uppercase() }
    }

    companion object {
        /**
         * Returns null when the key is absent or is not an array. Empty strings are skipped and at
         * most five entries are kept.
         */
        fun creadosDe(json: JSONObject): List<String>? {
            val arr = json.optJSONArray("avatares_creados") ?: return null
            return (0 until arr.length())
                .mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }
                .take(5)
        }

        fun propioDe(json: JSONObject): String? {
            // isNull is true both for a missing key and for JSON null.
            if (json.isNull("avatar_propio")) return null
            return json.optString("avatar_propio").takeIf { it.isNotEmpty() }
        }

        /**
         * Missing keys fall back to defaults: edad to 7, avatar to null unless present and
         * non-null, and creados to an empty list.
         */
        fun de(json: JSONObject): Perfil = Perfil(
            id = json.optString("id"),
            nombre = json.optString("nombre"),
            avatar = if (json.isNull("avatar")) null else json.optInt("avatar"),
            orden = json.optInt("orden"),
            infantil = json.optBoolean("infantil"),
            edad = json.optInt("edad", 7),
            pinEntrar = json.optBoolean("pin_entrar"),
            pinAjustes = json.optBoolean("pin_ajustes"),
            propio = propioDe(json),
            creados = creadosDe(json) ?: emptyList(),
        )
    }

    /**
     * Absent avatar and propio are written as JSONObject.NULL, so the keys exist and de() reads
     * them back as null.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("nombre", nombre)
        .put("avatar", avatar ?: JSONObject.NULL)
        .put("orden", orden)
        .put("infantil", infantil)
        .put("edad", edad)
        .put("pin_entrar", pinEntrar)
        .put("pin_ajustes", pinAjustes)
        .put("avatar_propio", propio ?: JSONObject.NULL)
        .put("avatares_creados", JSONArray(creados))
}
