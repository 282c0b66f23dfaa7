package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Progreso
import org.json.JSONObject

private const val CAST_MAX = 6   // tope de personas por sección del equipo

// Oficio del crew de TMDB y la sección de la ficha en la que aparece.
private val OFICIOS: List<Pair<String, String>> = listOf(
    "Director" to "Dirección",
    "Producer" to "Producción", "Executive Producer" to "Producción",
    "Co-Producer" to "Producción", "Associate Producer" to "Producción",
    "Screenplay" to "Escritura", "Writer" to "Escritura",
    "Story" to "Escritura", "Characters" to "Escritura",
    "Original Music Composer" to "Música",
    "Director of Photography" to "Fotografía", "Cinematography" to "Fotografía",
)

// Temporada elegida a mano por serie ("tv/<id>") y el momento en que se eligió.
private val temporadasElegidas = HashMap<String, Pair<Int?, Long>>()

// Personas de una sección de la ficha: en "Creación" los creadores de la serie;
// en las demás, hasta CAST_MAX del crew cuyo oficio pertenece a la sección.
// Con porTrabajos los oficios de cada persona vienen en su lista "jobs".
private fun personas(obj: JSONObject?, departamento: String, porTrabajos: Boolean): List<Gente> {
    if (obj == null) return emptyList()
    if (departamento == "Creación") {
        val crew = obj.optJSONArray("created_by") ?: return emptyList()
        return (0 until crew.length()).map { crew.getJSONObject(it) }.map {
            Gente(it.optLong("id").toString(), it.optString("name"),
                  it.optString("profile_path").ifEmpty { null })
        }
    }
    val oficios = OFICIOS.filter { it.second == departamento }.map { it.first }
    val out = ArrayList<Gente>()
    val crew = obj.optJSONArray("crew")
    if (crew != null) {
        for (i in 0 until crew.length()) {
            val c = crew.getJSONObject(i)
            val trabajos = if (porTrabajos) {
                val arr = c.optJSONArray("jobs")
                if (arr != null) (0 until arr.length()).map { arr.getJSONObject(it).optString("job") }
                else emptyList()
            } else listOf(c.optString("job"))
            // A person is kept if any one of their jobs belongs to the section.
            if (trabajos.none { it in oficios }) continue
            val a = c.optLong("id").toString()
            // A person listed under several jobs of the same section is added only once.
            if (out.any { it.id == a }) continue
            if (out.size < CAST_MAX) {
                out += Gente(a, c.optString("name"), c.optString("profile_path").ifEmpty { null })
            }
        }
    }
    return out
}

// Temporada con la que abre la ficha de una serie: la elegida a mano, salvo que el
// último progreso guardado de la serie sea igual o más reciente; si ninguna es una
// temporada existente, la primera sin contar la T0 de especiales.
private fun temporadaInicial(serie: String, temporadas: List<JSONObject>): Int {
    val t = temporadas.map { it.optInt("season_number") }
    // temporadas must not be empty, since t.first() throws on an empty list.
    val porDefecto = temporadas.firstOrNull { it.optInt("season_number") > 0 }?.optInt("season_number")
        ?: t.first()
    val (elegida, cuando) = temporadasElegidas["tv/$serie"] ?: Pair(null, 0L)
    var pref = elegida
    val prefijo = "tv/$serie:"
    val ultimo = Progreso.todo().firstOrNull { it.first.startsWith(prefijo) }
    // Ties go to the saved progress, and with no manual pick (time 0) any progress wins. The key
    // after the prefix reads like "3x5", which gives season 3.
    if (ultimo != null && ultimo.second.cuando >= cuando) {
        ultimo.first.removePrefix(prefijo).substringBefore('x').toIntOrNull(10)
            ?.takeIf { it in t }
            ?.let { pref = it }
    }
    return pref?.takeIf { it in t } ?: porDefecto
}

// Hora a la que terminaría lo que toca ver: con lo que falta del avance en curso,
// o si no con la duración de la película o del episodio (la del episodio en la
// temporada guardada, o la duración típica de la serie).
fun terminaA(obj: JSONObject, tipo: String, id: String): String? {
    val que = queVerDe(tipo, id, "", null).first
    val minutos = if (tipo == "pelicula") obj.optInt("runtime") else {
        // With nothing pending, season 1, episode 1 is used.
        val temporada = que.temporada ?: 1
        val episodio = que.episodio ?: 1
        val eps = Tmdb.temporadaGuardada(id, temporada)?.optJSONArray("episodes")
        val delEpisodio = eps?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
            ?.firstOrNull { it.optInt("episode_number") == episodio }
            ?.optInt("runtime")
            ?.takeIf { it > 0 }
        // A missing or zero episode runtime falls back to the series' first typical runtime. If
        // that is also 0, the result is null.
        delEpisodio ?: obj.optJSONArray("episode_run_time")?.optInt(0) ?: 0
    }
    // Resume only from an unfinished advance over a minute long that has been started and has not
    // reached its end.
    val avance = que.avance?.takeIf { !it.visto && it.dur > 60.0 && it.pos > 0.0 && it.pos < it.dur }
    if (avance != null) {
        // Seconds left. For example, dur 3000 and pos 1200 give 1800 s, so it ends 30 minutes from
        // now.
        val l = (avance.dur - avance.pos).toLong()
        return "Termina a las " + horaDe(l * 1000 + System.currentTimeMillis())
    }
    val restantes = minutos.takeIf { it > 0 } ?: return null
    // Minutes to seconds. For example, 45 gives 2700 s.
    val l = restantes * 60L
    return "Termina a las " + horaDe(l * 1000 + System.currentTimeMillis())
}
