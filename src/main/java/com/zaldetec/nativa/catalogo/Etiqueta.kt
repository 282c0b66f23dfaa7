/*
 * Converts id/name pairs to and from loosely typed maps, skipping malformed list entries.
 */
package com.zaldetec.nativa.catalogo

/** Par id + nombre. */
data class Etiqueta(val id: Long, val nombre: String) {
    fun aMapa() = linkedMapOf<String, Any?>("id" to id, "nombre" to nombre)

    companion object {
        // Non-list input yields an empty list; duplicate ids keep their first entry.
        fun lista(datos: Any?): List<Etiqueta> =
            (datos as? List<*> ?: emptyList<Any?>()).mapNotNull { p ->
                val m = p as? Map<*, *> ?: return@mapNotNull null
                // Takes a numeric id or a numeric string, so "42" becomes 42L; otherwise the entry
                // is dropped.
                val id = (m["id"] as? Number)?.toLong() ?: m["id"]?.toString()?.toLongOrNull()
                    ?: return@mapNotNull null
                Etiqueta(id, m["nombre"]?.toString() ?: "")
            }.distinctBy { it.id }
    }
}
