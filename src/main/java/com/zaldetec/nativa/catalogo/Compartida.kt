package com.zaldetec.nativa.catalogo

/**
 * Guía de compartir. Conserva cualquier otra clave de la guía en [resto] para no perderla.
 */
class Compartida(
    var codigo: String,
    var visibilidad: String = "codigo",
    var creador: String = "",
    val resto: MutableMap<String, Any?> = mutableMapOf(),
) {
    fun aMapa(): Map<String, Any?> {
        // Starts from the extra keys so the three named fields written after them always override
        // any same-named entries.
        val m = LinkedHashMap<String, Any?>(resto)
        m["codigo"] = codigo
        m["visibilidad"] = visibilidad
        m["creador"] = creador
        return m
    }

    companion object {
        private val CAMPOS = setOf("codigo", "visibilidad", "creador")

        /** Construye una guía a partir de un mapa. Devuelve null si no es usable. */
        fun de(v: Any?): Compartida? {
            if (v !is Map<*, *>) return null
            // Trimmed and upper-cased, so " ab1 " becomes "AB1"; a blank or missing code returns
            // null.
            val codigo = v["codigo"]?.toString()?.trim()?.uppercase().orEmpty()
            if (codigo.isEmpty()) return null
            // Any value other than "publica", including a missing one, falls back to "codigo".
            val visibilidad = if (v["visibilidad"]?.toString() == "publica") "publica" else "codigo"
            val creador = v["creador"]?.toString().orEmpty()
            val resto = LinkedHashMap<String, Any?>()
            for ((k, valor) in v) {
                if (k.toString() !in CAMPOS) resto[k.toString()] = valor
            }
            return Compartida(codigo, visibilidad, creador, resto)
        }
    }
}
