/*
 * Finds the catalogs that point at a given addon and removes them, both from a live
 * `ConfCatalogos` and from a raw saved map. `esDe` decides whether a catalog belongs to the addon,
 * and every other method builds on it. The saved-map versions first turn each entry that has an
 * `id` into a `Catalogo` with `Catalogo.de`. Removal also clears the carousel entries that refer
 * to the removed catalog ids.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.Addons

object CatalogosDeAddon {

    /**
     * Checks in order: first `Addons.mismo`; then ids starting with "bot:@" are compared ignoring
     * case, without normalization; otherwise the normalized forms are compared. If normalizing
     * throws, the ids count as different.
     */
    private fun mismo(a: String, b: String): Boolean {
        if (Addons.mismo(a, b)) return true
        if (a.startsWith("bot:@") || b.startsWith("bot:@")) {
            return a.equals(b, ignoreCase = true)
        }
        return try {
            Addons.normalizar(a) == Addons.normalizar(b)
        } catch (_: Exception) {
            false
        }
    }

    fun cuantosEnGuardado(guardado: Any?, idAddon: String): Int {
        val mapa = guardado as? Map<*, *> ?: return 0
        val lista = mapa["lista"] as? List<*> ?: return 0
        return lista.count { el ->
            val m = el as? Map<*, *> ?: return@count false
            if (m["id"] == null) return@count false
            esDe(Catalogo.de(m), idAddon)
        }
    }

    fun de(lista: List<Catalogo>, idAddon: String): List<Catalogo> =
        lista.filter { esDe(it, idAddon) }

    fun esDe(c: Catalogo, idAddon: String): Boolean {
        // A catalog with `especial` set never belongs to an addon.
        if (c.especial != null) return false
        // For "stremio" the target addon comes from `resto["addon"]`, and for "mio" from
        // `filtros.addon`. Any other source, or a missing target, returns false.
        val apunta = when (c.fuente) {
            "stremio" -> c.resto["addon"]?.toString()
            "mio" -> c.filtros.addon
            else -> null
        } ?: return false
        return mismo(apunta, idAddon)
    }

    fun quitar(conf: ConfCatalogos, idAddon: String): Int {
        val apartados = de(conf.lista, idAddon)
        if (apartados.isEmpty()) return 0
        val ids = apartados.map { it.id }.toSet()
        // Removal goes by id, so any entry sharing an id with a matched catalog is removed too.
        // The returned count is the number of matched catalogs.
        conf.lista.removeAll { it.id in ids }
        conf.carrusel.removeAll { it in ids }
        return apartados.size
    }

    /**
     * Returns null when the input is not a map with a "lista" list or when nothing matches.
     * Otherwise it returns a new map with all the original keys, in which "lista" and "carrusel"
     * are new filtered lists.
     */
    fun quitarDeGuardado(guardado: Any?, idAddon: String): Map<String, Any?>? {
        val mapa = guardado as? Map<*, *> ?: return null
        val lista = mapa["lista"] as? List<*> ?: return null
        val aquitar = lista.filter { el ->
            val m = el as? Map<*, *> ?: return@filter false
            if (m["id"] == null) return@filter false
            esDe(Catalogo.de(m), idAddon)
        }
        if (aquitar.isEmpty()) return null
        val ids = aquitar.map { (it as Map<*, *>)["id"].toString() }.toSet()

        val nuevo = LinkedHashMap<String, Any?>()
        for ((k, v) in mapa) nuevo[k.toString()] = v
        // This compares entries with map equality against the matched ones.
        nuevo["lista"] = lista.filter { it !in aquitar }
        val carr = mapa["carrusel"]
        if (carr is List<*>) {
            // Las entradas del carrusel terminan en ":<id del catálogo>"
            nuevo["carrusel"] = carr.filter { f ->
                val partes = f.toString().split(':')
                // For example, "a:b:cat1" splits to a last part of "cat1" and is dropped if "cat1"
                // was removed. An entry with no colon is compared as a whole.
                partes.last() !in ids
            }
        }
        return nuevo
    }

}
