/*
 * Applies one history change to the stored progress of profile pid in a single Progreso.cambiar
 * pass. Entries are JSONObjects keyed by clave, and the steps run in order: unmark watched
 * entries, mark entries as watched, then set paused positions. Keys written by the last two steps
 * are appended to the caller's nuevos and puestas lists.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

/**
 * Aplica un cambio del historial en una sola pasada sobre el progreso del perfil [pid], con las
 * reglas de ReglasTraer.
 */
suspend fun cambio(pid: String, desmarcar: Collection<String>, vistos: Map<String, Long>, quitados: JSONObject,
                   nuevos: ArrayList<String>, pausas: Map<String, Pair<Double, Long>>,
                   durs: HashMap<String, Double>, puestas: ArrayList<String>,
                   titulos: HashMap<String, String>) =
  Progreso.cambiar(pid) { m ->
    var dirty = false
    // Desmarcar: solo las entradas que estaban vistas.
    desmarcar.forEach { k ->
      if (m[k]?.optBoolean("visto") == true) { m.remove(k); dirty = true }
    }
    // Marcar visto: posición a 0 y sin "fuera".
    vistos.forEach { (clave, cuando) ->
      val item = m[clave]
      if (ReglasTraer.ponerVisto(item, cuando, quitados.optLong(clave))) {
        val id = Seguimiento.obra(clave) ?: return@forEach
        // Parsing the string form yields a separate object, so the stored entry is only replaced
        // by the put below.
        val obj = if (item != null) JSONObject(item.toString())
                  else nuevaEntrada(titulos, clave, id).put("dur", 0)
        obj.put("pos", 0).put("visto", true).put("cuando", cuando).remove("fuera")
        obj.remove("prov"); obj.remove("n")
        m[clave] = obj; nuevos.add(clave)
      }
    }
    // Fijar progreso: posición según el porcentaje y la duración conocida.
    pausas.forEach { (clave, par) ->
      val (porc, cuando) = par
      val item = m[clave]
      // The watched time from this same change goes to ponerPausa, so a pause can be weighed
      // against it.
      if (ReglasTraer.ponerPausa(item, porc, cuando, vistos[clave] ?: 0L, quitados.optLong(clave))) {
        val id = Seguimiento.obra(clave) ?: return@forEach
        // Uses the stored positive duration, then durs; if neither exists, the key is skipped.
        val dur = item?.optDouble("dur", 0.0)?.takeIf { it > 0 } ?: durs[clave] ?: return@forEach
        if (dur <= 0) return@forEach
        val obj = if (item != null) JSONObject(item.toString()) else nuevaEntrada(titulos, clave, id)
        // Rounds to one decimal: porc 33.3 with dur 100.0 gives 33.3, so 333 after scaling, then
        // 33.3.
        obj.put("pos", Math.round(porc * dur / 100 * 10) / 10.0)
           .put("dur", Math.round(dur * 10) / 10.0)
           .put("visto", false).put("cuando", cuando).remove("fuera")
        obj.remove("prov"); obj.remove("n")
        m[clave] = obj; puestas.add(clave); dirty = true
      }
    }
    // The watched step never sets dirty, so a non-empty nuevos must also count as a change.
    dirty || nuevos.isNotEmpty()
  }

private fun nuevaEntrada(titulos: Map<String, String>, clave: String, id: Seguimiento.O) =
  JSONObject().put("titulo", titulos[clave] ?: Seguimiento.titulo(id))
    .put("tipo", if (id.tipo == "movie") "pelicula" else "serie")
    .put("tmdb", id.n.toString())
    .also { e -> id.s?.let { e.put("temporada", it) }; id.e?.let { e.put("episodio", it) } }
