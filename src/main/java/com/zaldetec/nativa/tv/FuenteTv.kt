/*
 * Holds the settings of one content source. The companion's de validates a loosely typed map and
 * builds the object, while mapa writes it back under the same keys, storing deLista as "de_lista".
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Immutable

/**
 * Una fuente de contenido: lista M3U, guía XMLTV, servidor Xtream, addon o portal Stalker.
 */
@Immutable
data class FuenteTv(
    val id: String,
    val tipo: String,
    val nombre: String,
    val url: String = "",
    val fichero: Boolean = false,
    val servidor: String = "",
    val usuario: String = "",
    val clave: String = "",
    val formato: String = "ts",
    val deLista: String = "",
) {
    val esGuia: Boolean get() = tipo == TIPO_GUIA

    companion object {
        // Tipos de fuente admitidos
        const val TIPO_M3U = "m3u"
        const val TIPO_XTREAM = "xtream"
        const val TIPO_GUIA = "xmltv"
        const val TIPO_ADDON = "addon"
        const val TIPO_STALKER = "stalker"

        /**
         * Ids must be 1 to 64 letters, digits, underscores or hyphens: "lista_1" passes, "a b" is
         * rejected.
         */
        private val ID_VALIDO = Regex("[A-Za-z0-9_-]{1,64}")

        /** Construye una fuente desde un mapa. Null si es inválida. */
        fun de(m: Map<*, *>): FuenteTv? {
            val id = m["id"]?.toString()?.takeIf { it.isNotEmpty() } ?: return null
            if (!ID_VALIDO.matches(id)) return null
            val tipo = m["tipo"]?.toString() ?: return null
            // Any tipo outside the five constants makes de return null.
            if (tipo !in setOf(TIPO_M3U, TIPO_GUIA, TIPO_XTREAM, TIPO_ADDON, TIPO_STALKER)) return null
            // Missing or null keys read as an empty string.
            fun t(k: String) = m[k]?.toString() ?: ""
            // fichero accepts either a Boolean true or the string "true". An empty formato falls
            // back to "ts", the same as the constructor default.
            return FuenteTv(
                id = id, tipo = tipo, nombre = t("nombre"),
                url = t("url"), fichero = m["fichero"] == true || t("fichero") == "true",
                servidor = t("servidor"), usuario = t("usuario"), clave = t("clave"),
                formato = t("formato").ifEmpty { "ts" },
                deLista = t("de_lista"),
            )
        }
    }

    /**
     * The keys match those read by de, so passing this map back to de rebuilds an equal FuenteTv.
     * The one exception is an empty formato, which returns as "ts".
     */
    fun mapa(): Map<String, Any?> = mapOf(
        "id" to id, "tipo" to tipo, "nombre" to nombre, "url" to url,
        "fichero" to fichero, "servidor" to servidor, "usuario" to usuario,
        "clave" to clave, "formato" to formato, "de_lista" to deLista,
    )
}
