package com.zaldetec.nativa.catalogo

/**
 * Una publicación seguida: su código, su versión, quién la creó y si se ha
 * retirado.
 *
 * `resto` guarda los campos que no conocemos, para que aMapa los devuelva
 * tal cual al volver a escribirla.
 */
class Seguida(
    var codigo: String,
    var version: Int = 0,
    var creador: String = "",
    var retirada: Boolean = false,
    val resto: MutableMap<String, Any?> = mutableMapOf(),
) {
    /**
     * Known fields are written after copying resto, so they replace any same-named entries in it.
     */
    fun aMapa(): MutableMap<String, Any?> = LinkedHashMap(resto).apply {
        put("codigo", codigo)
        put("version", version)
        put("creador", creador)
        put("retirada", retirada)
    }

    companion object {
        private val conocidos = setOf("codigo", "version", "creador", "retirada")

        fun de(valor: Any?): Seguida? {
            val m = valor as? Map<*, *> ?: return null
            // The code is trimmed and uppercased. A missing or blank code gives null instead of a
            // Seguida.
            val codigo = m["codigo"]?.toString()?.trim()?.uppercase()?.ifEmpty { null }
                ?: return null
            // version takes a number or numeric text, else 0. retirada takes true or the text
            // "true".
            return Seguida(
                codigo = codigo,
                version = (m["version"] as? Number)?.toInt()
                    ?: (m["version"]?.toString()?.toIntOrNull() ?: 0),
                creador = m["creador"]?.toString() ?: "",
                retirada = m["retirada"] == true || m["retirada"]?.toString() == "true",
                resto = LinkedHashMap(
                    m.entries.filter { it.key.toString() !in conocidos }
                        .associate { it.key.toString() to it.value }
                ),
            )
        }
    }
}
