package com.zaldetec.nativa.tv

/**
 * Lista propia del usuario del apartado TV, persistida junto a los ajustes
 * (clave "tv_listas"). Guarda referencias "k" a los canales y sus nombres
 * como respaldo.
 */
data class MiLista(
    val id: String,
    val nombre: String,
    val canales: List<Pair<String, String>> = emptyList(), // clave "k", nombre de respaldo
) {
    /**
     * The "l:" prefix is what MisListas.deClave strips to find this list again.
     */
    val clave get() = "l:$id"

    fun aMapa(): Map<String, Any> = mapOf(
        "id" to id,
        "nombre" to nombre,
        "canales" to canales.map { mapOf("k" to it.first, "n" to it.second) },
    )

    fun con(clave: String, nombre: String, canonica: (String) -> String = { it }): MiLista {
        // Duplicates are compared by canonical key; returning this unchanged lets callers see that
        // nothing was added.
        if (canales.any { canonica(it.first) == canonica(clave) }) return this
        return copy(canales = canales + (clave to nombre))
    }

    fun movido(clave: String, dir: Int, canonica: (String) -> String = { it }): MiLista? {
        val v = canales.toMutableList()
        val i = v.indexOfFirst { canonica(it.first) == canonica(clave) }
        val j = i + dir
        // Null when the key is absent or the move would leave the list: with 3 channels, index 0
        // and dir -1 gives j = -1.
        if (i < 0 || j < 0 || j >= v.size) return null
        // intercambia el canal con su vecino en la dirección pedida
        val tmp = v[j]; v[j] = v[i]; v[i] = tmp
        return copy(canales = v)
    }

    fun sin(clave: String, canonica: (String) -> String = { it }): MiLista =
        copy(canales = canales.filterNot { canonica(it.first) == canonica(clave) })

    companion object {
        /** Entrada tolerante del ajuste; null si no es un mapa o no tiene id. */
        fun de(o: Any?): MiLista? {
            val m = o as? Map<*, *> ?: return null
            val id = m["id"]?.toString().orEmpty()
            if (id.isEmpty()) return null
            val canales = (m["canales"] as? List<*>)?.mapNotNull { e ->
                val em = e as? Map<*, *>
                // Entries without "k" are dropped; a missing "n" becomes an empty fallback name.
                val k = em?.get("k")?.toString() ?: return@mapNotNull null
                k to (em["n"]?.toString().orEmpty())
            } ?: emptyList()
            return MiLista(id, m["nombre"]?.toString().orEmpty(), canales)
        }

        /** IDs numéricos para los canales de la lista. Si la clave no se resuelve,
         *  se usa un id sintético (−(i+1)) y se anota (id → nombre de respaldo). */
        fun ids(
            canales: List<Pair<String, String>>,
            idDe: (String) -> Long?,
            nombres: MutableMap<Long, String>,
        ): LongArray {
            // Unresolved keys get -(index+1), so index 0 gives -1 and index 2 gives -3, one
            // distinct id per position.
            return LongArray(canales.size) { i ->
                idDe(canales[i].first) ?: (-(i + 1)).toLong().also { id ->
                    nombres[id] = canales[i].second
                }
            }
        }
    }
}
