package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.Tmdb

// Plataformas de visionado (proveedores de TMDB) por tipo y region. Cache en memoria.
internal object Plataformas {
    val de = HashMap<String, List<Pair<Int, String>>>()

    suspend fun traer(tipo: String): List<Pair<Int, String>> {
        val reg = Catalogos.region()
        val k = "$tipo:$reg"
        de[k]?.let { return it }
        // With no key, an empty list is cached and never requested again.
        if (Tmdb.clave == null) { de[k] = emptyList(); return emptyList() }
        val ruta = "watch/providers/" + if (tipo == "pelicula") "movie" else "tv"
        // Failed requests are not cached, so the next call retries.
        val raiz = Tmdb.pedir(ruta, "watch_region" to reg) ?: return emptyList()
        val res = raiz.optJSONArray("results") ?: return emptyList()
        // ordena por la prioridad de visualizacion de la region y toma 60.
        val objs = (0 until res.length()).map { res.getJSONObject(it) }
        // Providers with no priority for the region sort last.
        val lista = objs.sortedBy { it.optJSONObject("display_priorities")?.optInt(reg, 999) ?: 999 }
            .mapNotNull { o ->
                val id = o.optInt("provider_id"); if (id <= 0) null else id to o.optString("provider_name")
            }.take(60)
        de[k] = lista
        return lista
    }
}
