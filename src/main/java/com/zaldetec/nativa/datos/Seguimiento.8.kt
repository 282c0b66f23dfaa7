package com.zaldetec.nativa.datos

import android.os.SystemClock
import android.util.Base64

import com.zaldetec.nativa.catalogo.Tmdb
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object Seguimiento {

    /**
     * SupervisorJob keeps one failing launch from cancelling the others.
     */
    private val alcance: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Última obra cerrada y su instante en ms: evita reabrir un scrobble justo después de cerrarlo
    private var cerrada: Pair<String, Long>? = null

    /** Marcajes manuales pendientes: clave → (marcado, perfil). */
    private val pendMarcar = LinkedHashMap<String, Pair<Boolean, String>>()

    /** Hay una tarea de marcaje lanzada y viva. */
    private var marcando = false

    /** Hora (elapsedRealtime) del último marcaje manual. */
    @Volatile private var ultimaMarca = 0L

    /** Lo que se está viendo: (clave, posición, duración). */
    @Volatile private var viendo: Triple<String, Double, Double>? = null

    /**
     * True only when the key is absent from the remote watched set, local progress is marked
     * watched, and the local time is at most 120 s after the episode's time in epi.
     */
    private fun sincronizarYaVisto(visto: Map<String, *>, epi: JSONObject, clave: String): Boolean =
        clave !in visto && Progreso.de(clave)?.let { it.visto && it.cuando <= epi.optLong(clave) + 120 } == true

    /** Título legible de una obra; en series añade temporada y episodio. */
    internal fun titulo(o: O): String {
        val tit = Tmdb.ficha("${if (o.tipo == "movie") "movie" else "tv"}/${o.n}")
            ?.let { it.optString("title").ifEmpty { it.optString("name") } }.orEmpty()
        // Example: season 1, episode 3 gives "Title · 1x03"; an empty title gets no suffix.
        return if (o.tipo == "movie" || tit.isEmpty()) tit else tit + " · ${o.s}x${"%02d".format(o.e)}"
    }

    /** TMDB id de un objeto "ids" (el campo "tmdb" llega como número o como texto). */
    private fun tmdbDe(ids: JSONObject?): Long? = ids?.opt("tmdb")?.toString()?.toLongOrNull()

    private fun tokens(prefil: String = perfil()): JSONObject = mapa("seguimiento_tokens").optJSONObject(prefil) ?: JSONObject()

    /** Progreso remoto → local: marca vistos y pausas nuevos y aplica el cambio en el hilo principal. */
    private suspend fun traer(
        visto: Map<String, Long>,
        hay: Map<String, Pair<Number, Number>>,
        epi: JSONObject,
        prefil: String,
        ajenos: Collection<String> = emptyList(),
        cuentaYa: Boolean = false,
    ): Pair<List<String>, Boolean> {
        // With no active profile nothing is applied.
        val perfil = Perfiles.actual?.id ?: return Pair(emptyList<String>(), false)
        val crudo = Progreso.crudo()
        val titSet = HashMap<String, String>()
        val durSet = HashMap<String, Any?>()
        for ((k, exp) in visto) if (crudo[k] == null && ReglasTraer.ponerVisto(null, exp, epi.optLong(k)))
            obra(k)?.let { titSet[k] = titulo(it) }
        for ((k, pp) in hay) {
            val datos = crudo[k]
            if (!ReglasTraer.ponerPausa(datos, pp.first.toDouble(), pp.second.toLong(), visto[k] ?: 0L, epi.optLong(k))) continue
            val o = obra(k) ?: continue
            if (datos == null && k !in titSet) titSet[k] = titulo(o)
            // Duration is looked up only when the local one is missing or not positive.
            if (((datos?.optDouble("dur", 0.0)) ?: 0.0) <= 0.0) durSet[k] = duracion(o)
        }
        val vistos = ArrayList<String>()
        val pausas = ArrayList<String>()
        // Local changes are applied on the main thread; the profile cache is emptied only if
        // something changed.
        val cambiado = withContext(Dispatchers.Main) {
            cambio(perfil, ajenos, visto, epi, vistos, hay, durSet, pausas, titSet)
        }
        if (cambiado) Datos.vaciar("progreso_$perfil")
        if (cuentaYa) Traidos.apuntar("progreso", perfil, vistos + pausas)
        return Pair(vistos, cambiado)
    }

    /** ISO 8601 → segundos epoch; 0 si está vacío o no se puede leer. */
    private fun ts(s: String?): Long {
        if (s.isNullOrEmpty()) return 0
        // OffsetDateTime needs an explicit offset, so "Z" becomes "+00:00"; Instant.parse is the
        // fallback, then 0.
        return try { OffsetDateTime.parse(s.replace("Z", "+00:00")).toEpochSecond() }
        catch (e: Exception) { try { Instant.parse(s).epochSecond } catch (e: Exception) { 0L } }
    }

    /** Verificador PKCE: 48 bytes aleatorios en Base64 URL-safe, sin relleno ni saltos de línea. */
    private fun verificadorPkce(): String {
        // 48 bytes encode to 64 characters, inside the 43 to 128 length PKCE allows.
        val bs = ByteArray(48)
        SecureRandom().nextBytes(bs)
        return Base64.encodeToString(bs, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Vistos de una cuenta: clave → instante visto (1 si no se conoce). */
    private fun vistosDe(peliculas: JSONArray?, series: JSONArray?): HashMap<String, Long> {
        val vistos = HashMap<String, Long>()
        for (i in 0 until (peliculas?.length() ?: 0)) {
            val item = peliculas!!.optJSONObject(i) ?: continue
            val ids = (item.optJSONObject("movie") ?: item).optJSONObject("ids") ?: item.optJSONObject("ids")
            val tmdb = tmdbDe(ids) ?: continue
            // 1 stands for an unknown watch time, so an entry is never 0.
            vistos[clave("movie", tmdb)] = ts(item.optString("last_watched_at")).takeIf { it > 0L } ?: 1L
        }
        for (i in 0 until (series?.length() ?: 0)) {
            val item = series!!.optJSONObject(i) ?: continue
            val serie = item.optJSONObject("show") ?: item.optJSONObject("anime") ?: item
            val ids = serie.optJSONObject("ids") ?: item.optJSONObject("ids")
            val tv = serieDe(ids) ?: continue
            val temporadas = item.optJSONArray("seasons") ?: serie.optJSONArray("seasons") ?: continue
            for (j in 0 until temporadas.length()) {
                val temporada = temporadas.optJSONObject(j) ?: continue
                val numT = entero(temporada.opt("number")) ?: continue
                val episodios = temporada.optJSONArray("episodes") ?: continue
                for (k in 0 until episodios.length()) {
                    val episodio = episodios.optJSONObject(k) ?: continue
                    val numE = entero(episodio.opt("number")) ?: continue
                    // Seasons 0 to 899 and episodes from 1 are kept.
                    if (numT >= 0 && numT < 900 && numE > 0) {
                        val clave = clave("tv", tv, numT, numE)
                        val cuando = episodio.optString("watched_at").ifEmpty { episodio.optString("last_watched_at") }
                        // Fallback order: episode watched_at, episode last_watched_at, item
                        // last_watched_at, then 1.
                        vistos[clave] = ts(cuando).takeIf { it > 0L }
                            ?: ts(item.optString("last_watched_at")).takeIf { it > 0L } ?: 1L
                    }
                }
            }
        }
        return vistos
    }

    fun alCerrar(d: Double) {
        // Progress upload is launched even when nothing is being watched.
        alcance.launch { subirProgreso() }
        val actual = viendo ?: return
        val (clave, pos, dur) = actual
        // Cleared before scrobbling; cerrada lets alVer ignore the same key for 10 seconds.
        viendo = null
        cerrada = Pair(clave, System.currentTimeMillis())
        if (dur <= 0.0) return
        val frac = pos / dur
        val pct = (frac * 100).coerceIn(0.0, 100.0)
        // Below threshold d and not watched locally sends "pause", skipped under 1%; otherwise
        // "stop" with at least 95. Example: pos 600, dur 3000, d 0.9 gives pause at 20%; pos 2760
        // gives stop at 95.
        if (!(frac >= d) && Progreso.de(clave)?.visto != true) {
            if (!(pct < 1.0)) scrobble("pause", clave, pct)
            return
        }
        scrobble("stop", clave, maxOf(pct, 95.0))
    }

    fun alGuardar(s: String, z: Boolean) {
        if (conectados().isEmpty()) return
        alcance.launch { guardar(s, z) }
    }

    fun alMarcar(s: String, z: Boolean) {
        if (obra(s) == null) return
        // A later mark for the same key replaces the earlier one; only the caller that flips
        // marcando launches a worker.
        val lanzar = synchronized(pendMarcar) {
            pendMarcar[s] = Pair(z, perfil())
            ultimaMarca = SystemClock.elapsedRealtime()
            if (marcando) false else { marcando = true; true }
        }
        if (lanzar) alcance.launch { marcarPendientes() }
    }

    fun alPausa(s: String, z: Boolean, d: Double, d1: Double) {
        if (d1 <= 0.0) return
        if (viendo?.first == s) {
            viendo = Triple(s, d, d1)
            scrobble(if (z) "pause" else "start", s, (d / d1 * 100).coerceIn(0.0, 100.0))
        }
    }

    fun alVer(s: String, d: Double, d1: Double) {
        // Reopening the same key within 10 s of closing it is ignored.
        cerrada?.let { (clave, cuando) ->
            if (clave == s && System.currentTimeMillis() - cuando < 10000L) return
        }
        val antes = viendo
        viendo = Triple(s, d, d1)
        // Only a change of key sends "start"; the same key just updates position.
        if (antes?.first != s && d1 > 0.0) {
            scrobble("start", s, (d / d1 * 100).coerceIn(0.0, 100.0))
        }
    }

    fun borradoEnLaCuenta(map: Map<String, Map<String, Long>>) {
        if (map.isEmpty()) return
        alcance.launch { borrarEnLaCuenta(map) }
    }

    /** Claves propias del servicio si tienen id; si no, las de la app. */
    fun claves(s: String): Map<String, String> =
        propias(s).takeIf { !it["id"].isNullOrEmpty() } ?: deLaApp(s)

    /** Usuario conectado al servicio, o null si falta el token o el id de cliente. */
    fun conectado(s: String): String? {
        val datos = tokens().optJSONObject(s) ?: return null
        // Both a token and a client id are required.
        if (datos.optString("token").isNotEmpty() && !claves(s)["id"].isNullOrEmpty()) {
            return datos.optString("usuario")
        }
        return null
    }
}
