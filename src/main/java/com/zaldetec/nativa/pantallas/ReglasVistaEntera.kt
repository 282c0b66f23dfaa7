package com.zaldetec.nativa.pantallas

import org.json.JSONObject

/**
 * Las reglas de la vista entera que son pura lógica: un JSON y la fecha de hoy
 * dentro, valores fuera.
 */
object ReglasVistaEntera {

  /** Fecha del próximo episodio por emitir, o null si el JSON no la trae con al
   *  menos diez caracteres. */
  fun proximoDe(temporada: JSONObject?): String? {
    val prox = temporada?.optJSONObject("next_episode_to_air") ?: return null
    val d = prox.optString("air_date")
    // Only the length is checked, not the date format.
    return d.takeIf { it.length >= 10 }
  }

  /** Último episodio emitido (temporada, capítulo); (0, 0) si la clave viene
   *  sin objeto y null si no viene. */
  fun ultimoDe(temporada: JSONObject?): Pair<Int, Int>? = temporada?.takeIf { it.has("last_episode_to_air") }?.let { t ->
    val last = t.optJSONObject("last_episode_to_air")
    (last?.optInt("season_number") ?: 0) to (last?.optInt("episode_number") ?: 0)
  }

  /**
   * ¿Está emitido el capítulo [c] de la temporada [t]? Con fecha propia manda
   * la fecha; si no, se compara con el último emitido [camps], por número de
   * capítulo o, si ese número queda por debajo del primero de la temporada
   * ([rec]), por su posición [fuera]. Más allá de lo último emitido cuenta
   * como emitido si [nextFecha] no es futura.
   */
  fun emitido(
    t: Int,
    c: Int,
    fuera: Int,
    rec: Int,
    fechaC: String?,
    camps: Pair<Int, Int>?,
    hoy: String,
    nextFecha: String? = null
  ): Boolean =
    if (fechaC != null) !esFutura(fechaC, hoy)
    else if (camps == null) true else {
      val (ct, cc) = camps
      // Earlier seasons count as aired. Past the last aired episode, a null nextFecha becomes "",
      // which is never future, so the episode counts as aired.
      when {
        t != ct && t < ct -> true
        // When the last aired number is below the season's first number, position decides instead.
        // Example: season 2 is numbered 11–20 and the last aired is (2, 3); 3 < 11, so positions
        // 1–3 (episodes 11–13) count as aired.
        t == ct && (if (cc >= rec) c <= cc else fuera <= cc) -> true
        else -> !esFutura(nextFecha ?: "", hoy)
      }
    }

  /**
   * Los episodios (temporada, capítulo) ya emitidos según [emitido]; los de
   * temporada 0 nunca.
   */
  fun emitidos(
    episodios: List<Pair<Int, Int>>,
    fechaDe: (Int, Int) -> String?,
    camps: Pair<Int, Int>?,
    hoy: String,
    nextFecha: String? = null
  ): List<Pair<Int, Int>> {
    // totalTemporada keeps the first episode number seen for each season, and numDeTemporada keeps
    // the 1-based position in list order, so results depend on the order of episodios.
    val totalTemporada = mutableMapOf<Int, Int>()
    val numDeTemporada = mutableMapOf<Int, Int>()
    // The t > 0 test runs first, so season-0 episodes never touch either counter.
    return episodios.filter { (t, c) ->
      t > 0 && emitido(
        t,
        c,
        numDeTemporada.merge(t, 1) { a, b -> a + b }!!,
        totalTemporada.getOrPut(t) { c },
        fechaDe(t, c),
        camps,
        hoy,
        nextFecha
      )
    }
  }

  /** ¿Cumple [temporadaRoja] cada par de la lista? Una lista vacía no. */
  fun entera(cabadas: List<Pair<Int, Int>>, temporadaRoja: (Int, Int) -> Boolean): Boolean =
    cabadas.isNotEmpty() && cabadas.all { (t, n) -> temporadaRoja(t, n) }

  /** ¿Son los diez primeros caracteres de [fecha] posteriores a [hoy]? Una
   *  fecha más corta nunca es futura. */
  fun esFutura(fecha: String, hoy: String) = fecha.length >= 10 && fecha.substring(0, 10) > hoy
}
