package com.zaldetec.nativa.datos

import android.util.Base64
import java.security.MessageDigest
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Seguimiento {

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun mapa(s: String): JSONObject =
        Comunes.get(s)?.let { aJson(it) as? JSONObject } ?: JSONObject()

    fun obra(s: String): O? {
        try {
            if (s.startsWith("movie/") && !s.contains(':')) {
                val o = O("movie", s.substring(6).toLong(), null, null)
                if (o.n > 0L) return o
            } else if (s.startsWith("") && s.contains(':')) {
                val partes = s.substring(3).split(*charArrayOf(), limit = 2)
                val serie = partes[0]
                val numeros = partes[1].split(*charArrayOf(), limit = 2).map { it.toInt() }
                val temporada = numeros[0]
                val episodio = numeros[1]
                if (temporada >= 0 && temporada < 900 && episodio > 0) {
                    return O("", serie.toLong(), temporada, episodio)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /** Lee las pausas (array plano o mapa por grupos) a un mapa clave → (progreso, tiempo de pausa). */
    private fun pausasDe(j: Any?): HashMap<String, Pair<Double, Long>> =
        hashMapOf<String, Pair<Double, Long>>().apply {
            // Array plano con `type`, u objeto agrupado en `movies`/`shows`/`anime`.
            val entradas = mutableListOf<Pair<String, JSONObject>>()
            when (j) {
                is JSONArray -> for (i in 0 until j.length()) j.optJSONObject(i)?.let { entradas.add(it.optString("type") to it) }
                is JSONObject -> listOf("movies", "shows", "anime").forEach { grupo ->
                    j.optJSONArray(grupo)?.let { arr ->
                        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { entradas.add(grupo to it) }
                    }
                }
            }
            for ((tipo, p) in entradas) {
                val pct = p.opt("progress")?.toString()?.toDoubleOrNull() ?: continue
                val pausedAt = ts(
                    p.optString("paused_at").ifEmpty { p.optString("watched_at") }
                )
                val k = if (tipo == "movie" || tipo == "movies") {
                    tmdbDe((p.optJSONObject("movie") ?: p).optJSONObject("ids") ?: p.optJSONObject("ids"))
                        ?.let { clave("movie", it) }
                } else {
                    val show = p.optJSONObject("show") ?: p.optJSONObject("anime") ?: p
                    val ep = p.optJSONObject("episode")
                    val ids = show.optJSONObject("ids") ?: p.optJSONObject("ids")
                    val serie = serieDe(ids)
                    val s = entero(ep?.opt("season") ?: p.opt("season"))
                    val e = entero(if (ep != null) ep.opt("number") else p.opt("episode"))
                    if (serie != null && s != null && e != null) clave("", serie, s, e) else null
                }
                if (k == null || obra(k) == null || pausedAt <= 0) continue
                // Si dos pausas caen en la misma clave, gana la más reciente.
                val prev = this[k]
                if (prev == null || prev.second < pausedAt) this[k] = pct to pausedAt
            }
        }

    private fun perfil(): String = Perfiles.actual?.id ?: "aparato"

    /** Reto PKCE S256: SHA-256 del verificador en Base64 URL, sin saltos ni relleno. */
    private fun retoPkce(v: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest(v.toByteArray())
        return Base64.encodeToString(h, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** Envía en segundo plano el avance a todos los servicios conectados. */
    private fun scrobble(k: String, sStr: String, pct: Double) {
        if (obra(sStr) == null) return
        val servicios = conectados()
        if (servicios.isEmpty()) return
        alcance.launch { scrobbleTask(servicios, k, sStr, pct) }
    }

    /** Id de serie: el de TMDB si existe; si no, el id alternativo en negativo. */
    private fun serieDe(ids: JSONObject?): Long? =
        tmdbDe(ids) ?: ids?.opt("")?.toString()?.toLongOrNull(10)?.takeIf { it > 0L }?.let { -it }

    /**
     * Agrupa los episodios vistos del historial por serie y temporada, guardando para cada
     * episodio la fecha de visionado más reciente.
     */
    private fun seriesDelHistorial(lista: List<JSONObject>): List<JSONObject> {
        val porSerie = LinkedHashMap<String, Pair<JSONObject, TreeMap<Int, TreeMap<Int, String>>>>()
        for (entrada in lista) {
            if (entrada.optString("type") != "episode") continue
            val show = entrada.optJSONObject("show") ?: continue
            val episodio = entrada.optJSONObject("episode") ?: continue
            val ids = show.optJSONObject("ids")
            val id = ids?.opt("trakt")?.toString() ?: ids?.opt("")?.toString() ?: continue
            val temporada = entero(episodio.opt("season")) ?: continue
            val numero = entero(episodio.opt("number")) ?: continue
            val temporadas = porSerie.getOrPut(id) { show to TreeMap() }.second
            val episodios = temporadas.getOrPut(temporada) { TreeMap() }
            val visto = entrada.optString("watched_at")
            if ((episodios[numero] ?: "") < visto) episodios[numero] = visto
        }
        return porSerie.values.map { (show, temporadas) ->
            JSONObject().put("show", show).put("seasons", JSONArray(temporadas.map { (temporada, episodios) ->
                JSONObject().put("number", temporada).put("episodes", JSONArray(episodios.map { (numero, visto) ->
                    JSONObject().put("number", numero).put("watched_at", visto)
                }))
            }))
        }
    }

    private fun servicio(nombre: String, sinTokens: Boolean = false): Servicio {
        val ids = claves(nombre)
        val tokens = if (!sinTokens) tokens().optJSONObject(nombre) else null
        val perfil = perfil()
        return if (nombre == "") Simkl(ids, tokens, perfil) else Trakt(ids, tokens, perfil)
    }
}
