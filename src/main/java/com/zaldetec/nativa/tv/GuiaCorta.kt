/*
 * Fetches a channel's short guide from xtream or stalker sources, caches each successful result in
 * Tv.cortas with its fetch time in seconds, and returns only programmes ending after now; any
 * failure yields an empty list.
 */
package com.zaldetec.nativa.tv

import kotlinx.coroutines.delay

/**
 * Guía corta del canal para fuentes xtream y stalker; se guarda media hora en
 * Tv.cortas y solo se devuelven los programas que aún no han terminado.
 */
internal suspend fun guiaCorta(canal: FilaCanal): List<ProgramaGuia> {
    val fuente = Tv.de(canal.fuente)?.takeIf { it.tipo == "xtream" || it.tipo == "stalker" } ?: return emptyList()
    val ahora = System.currentTimeMillis() / 1000
    // A cached entry under 1800 seconds old is reused, e.g. fetched at 1000 and asked at 2700
    // gives 1700, so no fetch.
    Tv.cortas[canal.id]?.let { (hecho, lista) ->
        if (ahora - hecho < 1800) return lista.filter { it.fin > ahora }
    }
    delay(400)
    return if (fuente.tipo == "stalker") {
        val todos = try {
            Stalker.guiaCorta(fuente.servidor, fuente.usuario, canal.clave.removePrefix("s").substringBefore('#'), canal.tvgId)
        } catch (_: Exception) { return emptyList() }
        // Only reached on success, so failures stay uncached and the next call fetches again.
        Tv.cortas[canal.id] = ahora to todos
        todos.filter { it.fin > ahora }
    } else {
        // A clave of "x123#a" yields stream id 123; a non-numeric id returns empty.
        val id = canal.clave.removePrefix("x").substringBefore('#').toLongOrNull() ?: return emptyList()
        val programas = try {
            val url = Xtream.api(fuente.servidor, fuente.usuario, fuente.clave, "get_short_epg", "&stream_id=$id&limit=4")
            Bajar.lector(Bajar.abrir(url)).use { Xtream.leerGuiaCorta(it, canal.tvgId) }
        } catch (_: Exception) { return emptyList() }
        Tv.cortas[canal.id] = ahora to programas
        programas.filter { it.fin > ahora }
    }
}
