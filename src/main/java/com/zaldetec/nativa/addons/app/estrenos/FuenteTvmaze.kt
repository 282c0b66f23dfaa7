/*
 * Fetches TV series premieres from TVmaze's daily web schedule and turns them into Estreno
 * records. traer expands the date range into single days and runs delDia for each day
 * concurrently. delDia reads the flattened day from dia, filters it by country and show type, then
 * groups the episodes per show. dia answers from CacheEstrenos when the entry is fresh; otherwise
 * it calls pedir and caches a flattened array under "tvmaze:<date>". pedir retries HTTP 429 with
 * growing waits and throws on any other failure.
 */
package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.datos.Log
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estrenos de series desde TVmaze (api.tvmaze.com).
 *
 * Usa la programación web de cada día (`/schedule/web`), sin clave: se
 * cachea por día, se piden como mucho 3 días a la vez y un 429 se reintenta
 * con espera creciente.
 */
object FuenteTvmaze : FuenteEstrenos {

    override val id = "tvmaze"
    override val nombre = "TVmaze"
    override fun disponible() = true   // API pública, no pide clave.

    private val red = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Tipos de serie que no entran en Estrenos. */
    private val TIPOS_EXCLUIDOS = setOf(
        "News", "Talk Show", "Sports", "Game Show", "Award Show",
    )

    override suspend fun traer(
        pais: String, desde: LocalDate, hasta: LocalDate, conProveedores: Boolean,
    ): List<Estreno>? = coroutineScope {
        // The range includes both ends, so desde on the 1st and hasta on the 3rd gives three days.
        // If hasta is before desde the list is empty, and the check below then throws, because 0
        // failures equals 0 days.
        val fechas = generateSequence(desde) { it.plusDays(1) }
            .takeWhile { !it.isAfter(hasta) }
            .toList()
        // Cuentan los días que fallan (red o parseo), no los que vienen
        // vacíos: si fallan todos, TVmaze no contesta.
        val fallos = AtomicInteger()
        val totales = fechas.map { fecha ->
            async {
                // The permit stays held for the whole day, including cache reads and retry delays
                // inside pedir.
                aLaVez.withPermit {
                    try {
                        delDia(fecha, pais)
                    } catch (e: Exception) {
                        // A failed day adds an empty list, so the days that succeeded are still
                        // returned.
                        fallos.incrementAndGet()
                        Log.w(TAG, "ESTRENOS tvmaze $fecha: ${e.javaClass.simpleName}")
                        emptyList()
                    }
                }
            }
        }.awaitAll().flatten()
        // Throws only when every day failed; partial failures return whatever the other days
        // produced, and this path never returns null.
        if (totales.isEmpty() && fallos.get() == fechas.size) {
            error("TVmaze no contesta.")
        } else totales
    }

    private suspend fun delDia(fecha: LocalDate, pais: String): List<Estreno> {
        val emitidos = dia(fecha)
        // Agrupamos.
        val porShow = LinkedHashMap<Int, MutableList<JSONObject>>()
        for (i in 0 until emitidos.length()) {
            val o = emitidos.optJSONObject(i) ?: continue
            // Sin país se acepta; con país, solo el pedido.
            val paisRaw = o.optString("pais")
            // The requested country is compared exactly with the channel's country code string.
            if (paisRaw.isNotEmpty() && paisRaw != pais) continue
            if (o.optString("tipoSerie") in TIPOS_EXCLUIDOS) continue
            // LinkedHashMap keeps shows in first-seen order. A missing show id falls into key 0
            // through optInt.
            porShow.getOrPut(o.optInt("show")) { mutableListOf() }.add(o)
        }
        return porShow.map { (_, episodios) ->
            val base = episodios.first()
            // Despite the name, this holds episode numbers. Zeros, which dia stores when the
            // number is null, are dropped.
            val temporadas = episodios.map { it.optInt("e") }.filter { it > 0 }
            // The season comes from the first entry of the group only.
            val temporada = base.optInt("t").takeIf { it > 0 }
            // Intervalo de capítulos emitidos ese día.
            val episodioDesde = temporadas.minOrNull()
            val quedadaCanal = base.optString("canal")
            val plataformaClave = Plataformas.clave(quedadaCanal)
            val generos = base.optJSONArray("generos")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList()
            val imdb = base.optString("imdb").ifEmpty { null }
            // Episodes 3, 4 and 5 of one show on one day give episodio 3 and hastaEpisodio 5,
            // while a lone episode 3 leaves hastaEpisodio null. serieNueva holds for S1E1 or when
            // the premiere date is this day. A weight of 85 becomes popularity 8.5, and anio is
            // empty when there is no premiere date.
            Estreno(
                tipo = "serie",
                tmdb = null,
                imdb = imdb,
                titulo = base.optString("nombre"),
                cartel = null,
                fondo = null,
                temporada = temporada,
                episodio = episodioDesde,
                hastaEpisodio = temporadas.maxOrNull()?.takeIf { it != episodioDesde },
                fecha = fecha,
                clases = setOf(
                    if (Plataformas.esGratis(plataformaClave)) "gratis" else "suscripcion",
                ),
                plataformas = mapOf(plataformaClave to Plataformas.nombre(plataformaClave, quedadaCanal)),
                generos = GenerosTvmaze.INSTANCE.aIds(generos),
                nota = base.optDouble("nota", 0.0),
                popularidad = base.optInt("peso") / 10.0,
                fuentes = setOf("tvmaze"),
                serieNueva = temporada == 1 && episodioDesde == 1 ||
                    base.optString("estreno") == fecha.toString(),
                anio = base.optString("estreno").take(4),
            )
        }
    }

    /// Programación web de un día, cacheada. El JSON se guarda ya aplanado:
    /// cada emisión trae show id, nombre, canal, país, temporada/capítulo y
    /// géneros.
    private suspend fun dia(fecha: LocalDate): JSONArray {
        val clave = "tvmaze:$fecha"
        // Lo ya pasado se guarda 7 días; hoy y lo que viene, 6 h.
        val ttl = if (fecha.isBefore(LocalDate.now())) TTL_PASADO_MS else TTL_DIA_MS
        CacheEstrenos.get(clave, ttl)?.let { return JSONArray(it) }
        val pedido = pedir("https://api.tvmaze.com/schedule/web?date=$fecha")
        val aplanado = JSONArray()
        val emitidos = JSONArray(pedido)
        for (i in 0 until emitidos.length()) {
            val item = emitidos.optJSONObject(i) ?: continue
            // Items without an embedded show, or whose show has neither a webChannel nor a
            // network, are skipped. webChannel wins when both exist.
            val show = item.optJSONObject("_embedded")?.optJSONObject("show") ?: continue
            val cadena = show.optJSONObject("webChannel") ?: show.optJSONObject("network") ?: continue
            val externos = show.optJSONObject("externals")
            // The IMDb id is kept only when it starts with "tt", and a null episode number is
            // stored as 0.
            aplanado.put(JSONObject()
                .put("show", show.optInt("id"))
                .put("nombre", show.optString("name"))
                .put("canal", cadena.optString("name"))
                .put("pais", cadena.optJSONObject("country")?.optString("code").orEmpty())
                .put("imdb", externos?.optString("imdb")?.takeIf { it.startsWith("tt") }.orEmpty())
                .put("t", item.optInt("season"))
                .put("e", if (item.isNull("number")) 0 else item.optInt("number"))
                .put("tipo", item.optString("type"))
                .put("estreno", show.optString("premiered"))
                .put("peso", show.optInt("weight"))
                .put("nota", show.optJSONObject("rating")?.optDouble("average", 0.0) ?: 0.0)
                .put("generos", show.optJSONArray("genres") ?: JSONArray())
                .put("tipoSerie", show.optString("type")))
        }
        // An empty day is cached too, so it is not requested again until the TTL expires.
        CacheEstrenos.put(clave, aplanado.toString())
        return aplanado
    }

    /**
     * Runs on Dispatchers.IO because execute() blocks the thread.
     */
    private suspend fun pedir(url: String): String = withContext(Dispatchers.IO) {
        var espera = 0
        var cuerpo: String? = null
        while (cuerpo == null) {
            cuerpo = red.newCall(
                Request.Builder().url(url).header("User-Agent", "PlayerStream (estrenos)").build(),
            ).execute().use { respuesta ->
                val codigo = respuesta.code
                // A 429 yields null so the loop retries. A success with no body counts as an empty
                // array, and any other code throws.
                if (codigo == 429) null
                else if (respuesta.isSuccessful) respuesta.body?.string() ?: "[]"
                else error("HTTP $codigo")
            }
            if (cuerpo == null) {
                // Trace: the first 429 waits 2 s, the second 4 s and the third 6 s; a fourth 429
                // throws, so there are at most four requests.
                if (++espera > 3) error("TVmaze pide ir más despacio.")
                delay(espera * 2000L)   // 2, 4, 6 segundos
            }
        }
        cuerpo
    }

    private const val TAG = "PlayerStream"
    private const val TTL_DIA_MS = 6L * 60 * 60 * 1000
    private const val TTL_PASADO_MS = 7L * 24 * 60 * 60 * 1000   // 7 días
    /**
     * Belongs to the object, so the limit of three days at once applies across all concurrent
     * calls to traer.
     */
    private val aLaVez = Semaphore(3)
}
