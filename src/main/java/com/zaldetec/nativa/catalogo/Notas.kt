package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** Notas de fuentes externas vía MDBList (una llamada trae IMDb, Rotten, Metacritic,
 *  Letterboxd, Trakt y demás). Requiere tu clave ([Comunes]) y usa caché de 3 días. */
object Notas {
    /** Todas las fuentes que ofrecemos, en su orden por defecto. */
    val FUENTES = listOf(
        "tmdb" to "TMDB", "imdb" to "IMDb", "tomatoes" to "Rotten Tomatoes (crítica)",
        "popcorn" to "Rotten Tomatoes (público)", "metacritic" to "Metacritic (crítica)",
        "metacriticuser" to "Metacritic (usuarios)", "letterboxd" to "Letterboxd", "trakt" to "Trakt",
        "rogerebert" to "Roger Ebert", "myanimelist" to "MyAnimeList",
    )
    private val NOMBRES = FUENTES.toMap()

    /** Fuentes activadas por defecto (una por cada gran medida + TMDB). */
    private val POR_DEFECTO = listOf("tmdb", "imdb", "tomatoes", "metacritic", "letterboxd", "trakt")

    /** Color de marca de cada fuente para su badge. */
    val COLOR = mapOf(
        "tmdb" to 0xFF01B4E4, "imdb" to 0xFFF5C518, "tomatoes" to 0xFFFA5A3C, "popcorn" to 0xFFFA8A6C,
        "metacritic" to 0xFFFFCC34, "metacriticuser" to 0xFFFFCC34, "letterboxd" to 0xFF00E054,
        "trakt" to 0xFFFF5A5F, "rogerebert" to 0xFFE0E0E0, "myanimelist" to 0xFF7B9CF0,
    )

    /**
     * Any tipo other than "pelicula" is keyed as tv.
     */
    private fun clave(tipo: String, id: String) = "mdblist:${if (tipo == "pelicula") "movie" else "tv"}/$id"

    fun claveApi(): String? = Comunes.clave("mdblist_clave")

    /** ¿MDBList acepta esta clave? null si no se pudo preguntar. */
    suspend fun claveVale(api: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            red.newCall(Request.Builder().url("https://api.mdblist.com/user".toHttpUrl().newBuilder().addQueryParameter("apikey", api).build()).build()).execute()
                .use { it.code == 200 }
        } catch (e: Exception) { null }
    }

    /** Tu orden guardado (admite [fuente, sí] o {k, si}); las fuentes que falten van al final, desactivadas. */
    fun orden(): List<Pair<String, Boolean>> {
        val g = Ajustes.get("notas")
        var guardado: List<Pair<String, Boolean>>? = null
        if (g is List<*>) {
            val v = g.mapNotNull { x ->
                when (x) {
                    is List<*> -> x.getOrNull(0)?.toString()?.let { it to (x.getOrNull(1) == true) }
                    is Map<*, *> -> (x["k"]?.toString())?.let { it to (x["si"] == true) }
                    else -> null
                }
            }.filter { NOMBRES.containsKey(it.first) }
            // If every saved entry is unknown or malformed, the defaults are used instead of an
            // empty order.
            if (v.isNotEmpty()) guardado = v
        }
        // sin orden guardado: fuentes por defecto activadas
        val base = guardado ?: POR_DEFECTO.map { it to true }
        val con = base.map { it.first }.toSet()
        // Sources missing from the base are appended disabled, so FUENTES always appears in full
        // and with no duplicates.
        return base + FUENTES.filter { it.first !in con }.map { it.first to false }
    }

    fun guardarOrden(lista: List<Pair<String, Boolean>>) = Ajustes.poner("notas", lista.map { listOf(it.first, it.second) })
    fun elegidas(): List<String> = orden().filter { it.second }.map { it.first }

    /** Texto de la nota de una fuente (como lo publica MDBList). */
    private fun textoDe(fuente: String, valor: Double): String? {
        // Zero or a negative value counts as no rating, and that source gets no text.
        if (valor <= 0) return null
        return when (fuente) {
            "tomatoes", "popcorn", "trakt" -> "${Math.round(valor)} %"
            "metacritic" -> "${Math.round(valor)}"
            "rogerebert" -> "${if (valor % 1.0 == 0.0) valor.toInt() else valor}/4"
            else -> String.format(Locale.ROOT, "%.1f", valor)
        }
    }

    /** Nota sobre 10 de cada fuente (p. ej. Tomatoes 62 → 6.2), para promediarla. */
    private fun sobreDiez(fuente: String, valor: Double, score: Double?): Double? {
        // A positive score from MDBList wins and is divided by 10, so a score of 62 becomes 6.2.
        // Without it, each scale is converted: Letterboxd 3.5 → 7.0, Roger Ebert 3.5 → 8.75,
        // Tomatoes 62 → 6.2.
        if (score != null && score > 0) return score / 10.0
        if (valor <= 0) return null
        return when (fuente) {
            "tomatoes", "popcorn", "metacritic", "trakt" -> valor / 10.0
            "letterboxd" -> valor * 2.0
            "rogerebert" -> valor * 2.5
            else -> valor
        }
    }

    // Caducidad de la caché: 3 días, en segundos.
    private const val DURA = 259200L
    // Cuándo llegaron las notas de cada obra; estado observable por la UI.
    val llegadas = androidx.compose.runtime.mutableStateMapOf<String, Long>()
    // Máx. 3 peticiones a MDBList a la vez.
    private val hueco = kotlinx.coroutines.sync.Semaphore(3)
    /** Deja de pedir con esa clave el tiempo que marque [ReglasRed] para ese código HTTP. */
    @Volatile private var sinPedirCon: String? = null
    @Volatile private var sinPedirHasta = 0L
    private fun frenar(api: String, code: Int) {
        val min = ReglasRed.frenoMdblistMs(code)
        // The pause only applies to this key, so entering a new key lifts it immediately.
        if (min > 0) { sinPedirCon = api; sinPedirHasta = System.currentTimeMillis() + min }
    }
    internal var red = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

    /** Lee las notas de SOLO CACHÉ, sin pedir nada: (textos, valores sobre 10), o null si no hay o caducaron. */
    fun sabidas(tipo: String, id: String): Pair<Map<String, String>, Map<String, Double>>? {
        val r = Tmdb.guardado(clave(tipo, id)) ?: return null
        // "cuando" is in seconds. DURA is 3 × 86400, so an entry is stale once it is exactly three
        // days old.
        if (System.currentTimeMillis() / 1000 - r.optLong("cuando") >= DURA) return null
        val notas = r.optJSONObject("notas") ?: JSONObject()
        val valores = r.optJSONObject("valores") ?: JSONObject()
        return Pair(
            notas.keys().asSequence().associateWith { notas.getString(it) },
            valores.keys().asSequence().associateWith { valores.getDouble(it) },
        )
    }

    /** ¿Alguna fuente elegida (además de TMDB) aún no se ha bajado para esta obra? */
    fun faltan(tipo: String, id: String): Boolean {
        // Without a key nothing can be fetched, so nothing counts as missing.
        if (claveApi() == null) return false
        val sacar = elegidas().filterNot { it == "tmdb" }
        if (sacar.isEmpty()) return false
        return sabidas(tipo, id) == null
    }

    /** Nota MEDIA de la obra sobre las fuentes elegidas (TMDB también cuenta como una más). */
    fun media(tipo: String, id: String, tmdb: Double): Double {
        val elegidas = elegidas()
        val r = sabidas(tipo, id)
        val notas = r?.second.orEmpty()
        val vals = elegidas.filter { it != "tmdb" }.mapNotNull { notas[it] }.toMutableList()
        // TMDB entra en la media solo si la sigues usando; y SÍ está sobre 10 (como el resto).
        if ("tmdb" in elegidas && tmdb > 0) vals.add(tmdb)
        // With nothing to average, the TMDB value is returned as given, even when it is 0 or TMDB
        // is not chosen.
        return if (vals.isEmpty()) tmdb else vals.sum() / vals.size
    }

    /**
     * Notas de fuentes externas para una obra (vía MDBList). Devuelve fuente → nota ya
     * formateada. Cacheado en [Tmdb] por obra (3 días); si algo falla NO cachea, para
     * que se reintente. Sin clave de MDBList, mapa vacío.
     */
    suspend fun deMdblist(tipo: String, id: String): Map<String, String> {
        val api = claveApi() ?: return emptyMap()
        // Un id negativo es de TVDB, y por TVDB solo se piden series.
        val tvdb = id.toLongOrNull()?.takeIf { it < 0 }?.let { -it }
        // Only shows are fetched by TVDB id, so a movie with a negative id gets an empty map.
        if (tvdb != null && tipo == "pelicula") return emptyMap()
        // Caché de 3 días: MDBList trae TODAS las notas por el mismo precio.
        sabidas(tipo, id)?.let { return it.first }
        // Sin clave nueva tras toparla: no machaques la API.
        if (api == sinPedirCon && System.currentTimeMillis() < sinPedirHasta) return emptyMap()
        val k = clave(tipo, id)
        hueco.acquire()
        val j = try {
            // Checks the cache again after taking a permit, because another request may have
            // stored the same work while this one waited. The early return still goes through
            // finally, so the permit is always released.
            sabidas(tipo, id)?.let { return it.first } // otra petición la trajo mientras esperábamos
            withContext(Dispatchers.IO) {
                // TVDB si el id era negativo; si no, TMDB.
                val url = if (tvdb != null) "https://api.mdblist.com/tvdb/show/$tvdb"
                else "https://api.mdblist.com/tmdb/${if (tipo == "pelicula") "movie" else "show"}/$id"
                try {
                    val respuesta = red.newCall(Request.Builder().url(url.toHttpUrl().newBuilder().addQueryParameter("apikey", api).build()).build()).execute()
                    // The code is read before use() closes the response. Any non-200 may pause
                    // this key through frenar, and the null result skips the cache write so the
                    // next call retries.
                    val code = respuesta.code
                    respuesta.use {
                        if (code != 200) { Log.w("PlayerStream", "MDBList $k: HTTP $code"); frenar(api, code); null }
                        else JSONObject(it.body?.string() ?: "{}")
                    }
                } catch (e: Exception) { Log.w("PlayerStream", "MDBList $k: ${e.javaClass.simpleName}"); null }
            }
        } finally { hueco.release() }
        // Failures return empty without writing the cache, so nothing is stored for three days
        // after an error.
        if (j == null) return emptyMap()
        val res = JSONObject()
        val vals = JSONObject()
        j.optJSONArray("ratings")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val fuente = o.optString("source").let { if (it == "mal") "myanimelist" else it } // 'mal' es MyAnimeList
                // TMDB is skipped because the caller passes its rating to media(). Unknown sources
                // and null values are also dropped.
                if (fuente !in NOMBRES || fuente == "tmdb" || o.isNull("value")) continue
                val v = o.optDouble("value", 0.0)
                val texto = textoDe(fuente, v) ?: continue
                res.put(fuente, texto)
                // Valor sobre 10 para promediar (score directo si lo trae, si no desde el %/crítica).
                val score = if (o.isNull("score")) null else o.optDouble("score")
                // Rounds to two decimals, so 6.666 is stored as 6.67.
                sobreDiez(fuente, v, score)?.let { vals.put(fuente, Math.round(it * 100) / 100.0) }
            }
        }
        // TMDB no se guarda aquí. Se guarda también cuándo se bajó, para la caducidad.
        val guardar = JSONObject().put("notas", res).put("valores", vals)
            .put("cuando", System.currentTimeMillis() / 1000)
        Tmdb.apuntar(k, guardar)
        // Records the arrival time so observers of llegadas see the update.
        llegadas[k] = System.currentTimeMillis()
        return res.keys().asSequence().associateWith { res.getString(it) }
    }
}
