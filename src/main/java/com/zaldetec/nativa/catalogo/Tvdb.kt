package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Log
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/* TVDB v4 (thetvdb.com): nombres, resúmenes e imágenes de los capítulos de una serie.
   Si el usuario ha puesto su propia clave se usa esa; si no, la de la app, cuyo token se guarda
   en disco para no tener que entrar en cada arranque. */
object Tvdb {

    private const val BASE = "https://api4.thetvdb.com/v4"
    private const val IMAGENES = "https://artworks.thetvdb.com"

    // Código de dos letras → código de idioma de TVDB (tres letras).
    private val IDIOMAS = mapOf(
        "es" to "spa", "en" to "eng", "fr" to "fra", "pt" to "por", "de" to "deu",
        "it" to "ita", "ca" to "cat", "ja" to "jpn", "ko" to "kor", "zh" to "zho", "hi" to "hin",
    )

    internal var red = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    fun clave(): String? = com.zaldetec.nativa.datos.Comunes.clave("tvdb_clave")

    /**
     * True when either the user key or the app key is present.
     */
    fun hay(): Boolean = clave() != null || hayClaveDeLaApp

    /** Prueba una clave contra /login: true si entra, false si la rechaza, null si no se pudo
     *  comprobar (fallo de red). */
    suspend fun claveVale(apiKey: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            val cuerpo = JSONObject().put("apikey", apiKey.trim()).toString()
                .toRequestBody("application/json".toMediaType())
            // Only a 200 counts as accepted. Any other code is false, and an exception is null.
            red.newCall(Request.Builder().url("$BASE/login").post(cuerpo).build()).execute()
                .use { it.code == 200 }
        } catch (e: Exception) { null }
    }

    // Sesión con la clave del usuario.
    private val delUsuario = Sesion(::clave, "TVDB")

    // Sesión con la clave de la app: suave, y con el token guardado en disco.
    val deLaApp = Sesion(::claveDeLaApp, "TVDB (app)", suave = true,
        leerToken = ::leerTokenApp, guardarToken = ::guardarTokenApp)
    val hayClaveDeLaApp: Boolean get() = com.zaldetec.nativa.datos.ClavesNativas.hay("tvdb")
    /**
     * A blank app key is treated as absent.
     */
    fun claveDeLaApp(): String? = com.zaldetec.nativa.datos.ClavesNativas.dame("tvdb")?.trim()?.ifEmpty { null }

    private const val TOKEN_DURA = 25L * 24 * 3600 * 1000  // vida de un token antes de pedir otro: 25 días
    private fun leerTokenApp(): Pair<String, Long>? {
        val o = com.zaldetec.nativa.datos.Datos.leer("tvdb_app")
        val t = o.optString("token").ifEmpty { return null }
        return t to o.optLong("cuando")
    }
    private fun guardarTokenApp(token: String, cuando: Long) {
        try {
            com.zaldetec.nativa.datos.Datos.guardarYa("tvdb_app",
                JSONObject().put("token", token).put("cuando", cuando))
        } catch (_: Exception) {
            // Se pierde el token guardado: cuesta volver a entrar. Que no voltee la sesión.
        }
    }

    /** Capítulos agrupados por temporada y el id de TVDB de la serie. Sin id conocido se busca
       por los de TMDB e IMDb; si la serie no aparece, mapa vacío. null si falla un pedido. */
    suspend fun capitulos(tmdbId: String?, imdbId: String?, idioma: String, tvdbId: Int? = null): Pair<Map<Int, JSONArray>, Int?>? {
        val id = tvdbId ?: serie(tmdbId, imdbId)
        // -1 marks a failed request, which is kept apart from a series that was not found (null).
        if (id == -1) return null                       // falló la búsqueda
        if (id == null) return emptyMap<Int, JSONArray>() to null
        val eps = episodios(id, idioma) ?: return null

        // Los capítulos sin traducción llegan con nombre o resumen vacíos: se completan con los
        // de inglés, sin tocar lo que sí viene traducido.
        val rotos = eps.filter { it.optString("name").isEmpty() || it.optString("overview").isEmpty() }
        // If the English request fails, the episodes are kept as they came.
        if (rotos.isNotEmpty() && idioma != "eng") {
            episodios(id, "eng")?.associateBy { it.optLong("id") }?.let { ing ->
                for (e in rotos) ing[e.optLong("id")]?.let { fuente ->
                    if (e.optString("name").isEmpty()) e.put("name", fuente.optString("name"))
                    if (e.optString("overview").isEmpty()) e.put("overview", fuente.optString("overview"))
                }
            }
        }
        // TreeMap keeps the seasons in ascending order, season 0 first if present.
        val out = TreeMap<Int, JSONArray>()
        for (e in eps) {
            // Se saltan los capítulos sin temporada o sin número.
            if (e.isNull("seasonNumber") || e.isNull("number")) continue
            // An episode can be missing only one of seasonNumber or number, and that one alone is
            // enough to skip it.
            out.getOrPut(e.optInt("seasonNumber")) { JSONArray() }.put(JSONObject()
                .put("episode_number", e.optInt("number"))
                .put("name", e.optString("name"))
                .put("overview", e.optString("overview"))
                .put("still_path", foto(e.optString("image").takeIf { it.isNotEmpty() }) ?: JSONObject.NULL)
                .put("runtime", e.opt("runtime") ?: JSONObject.NULL)
                .put("air_date", e.optString("aired")))
        }
        return out to id
    }

    /**
     * A code not in the table falls back to English.
     */
    fun idiomaDe(idioma: String) = IDIOMAS[idioma] ?: "eng"

    /* El id de la serie en TVDB a partir de /search/remoteid: primero por el id de TMDB y luego
       por el de IMDb. -1 si un pedido falla; null si ninguno da con la serie. */
    private suspend fun serie(tmdbId: String?, imdbId: String?): Int? {
        // An empty TMDB id is skipped, and TMDB is always tried before IMDb.
        for (remoto in listOfNotNull(tmdbId?.takeIf { it.isNotEmpty() }, imdbId)) {
            val body = pedir("/search/remoteid/$remoto") ?: return -1
            val data = body.optJSONArray("data")
            for (i in 0 until (data?.length() ?: 0)) {
                data?.optJSONObject(i)?.optJSONObject("series")
                    ?.optInt("id").takeIf { id -> id != null && id > 0 }?.let { return it }
            }
        }
        return null                                     // ninguna coincidencia
    }

    // Con la clave del usuario si la hay; si no, con la de la app.
    private fun sesion(): Sesion = if (clave() != null) delUsuario else deLaApp

    /**
     * The session is chosen on every call, so setting or clearing the user key takes effect at
     * once.
     */
    private suspend fun pedir(ruta: String, vararg q: Pair<String, Any>): JSONObject? = sesion().pedir(ruta, *q)

    private suspend fun episodios(serieId: Int, idioma: String) = episodiosDe(sesion(), serieId, idioma)

    /** Búsqueda de TheTVDB por texto ("movie" o "series"): los resultados tal cual. */
    suspend fun buscar(texto: String, tipo: String): List<JSONObject> {
        if (!hay()) return emptyList()
        val d = pedir("/search", "query" to texto, "type" to tipo)?.optJSONArray("data") ?: return emptyList()
        return (0 until d.length()).mapNotNull { d.optJSONObject(it) }
    }

    /* Todos los episodios del orden por defecto en el idioma pedido, página a página. */
    internal suspend fun episodiosDe(sesion: Sesion, serieId: Int, idioma: String): ArrayList<JSONObject>? {
        val todos = ArrayList<JSONObject>()
        // After 40 pages, whatever has been collected is returned.
        for (pagina in 0 until 40) {            // tope de páginas
            val body = sesion.pedir("/series/$serieId/episodes/default/$idioma",
                "page" to pagina) ?: return null
            val eps = body.optJSONObject("data")?.optJSONArray("episodes") ?: JSONArray()
            for (i in 0 until eps.length()) todos += eps.getJSONObject(i)
            // The last page is the one with no episodes or with links.next missing or JSON null.
            if (eps.length() == 0 || body.optJSONObject("links")?.opt("next") == null
                || body.optJSONObject("links")?.opt("next") == JSONObject.NULL) return todos
        }
        return todos
    }

    /* Imagen relativa (`/banners/...jpg`) → URL absoluta; una absoluta pasa derecho. */
    internal fun foto(ruta: String?): String? =
        if (ruta.isNullOrEmpty()) null
        else if (ruta.startsWith("http")) ruta else IMAGENES + (if (ruta.startsWith("/")) ruta else "/$ruta")

    /* Una sesión de TVDB: entra con una clave, guarda el token y hace los pedidos con reintentos.
       En modo suave el token se conserva en disco, se limitan los pedidos simultáneos, se respeta
       la pausa que pide un 429 y, tras un fallo al entrar, se deja de intentar durante un rato. */
    class Sesion(
        private val claveDe: () -> String?,
        internal val nombre: String,
        internal val suave: Boolean = false,
        // Lectura y guardado del token en disco (solo se usan en suave).
        private val leerToken: (() -> Pair<String, Long>?)? = null,
        private val guardarToken: ((String, Long) -> Unit)? = null,
    ) {
        private var token: String? = null
        private var tokenDe: String? = null
        private var cuando = 0L
        // Hasta cuándo esperar después de un 429.
        @Volatile private var pausaHasta = 0L
        // En suave, hasta cuándo no se vuelve a intentar entrar tras un fallo.
        @Volatile private var sinEntrarHasta = 0L

        // Un solo login a la vez por sesión.
        private val cerrojo = Mutex()
        // En suave, como mucho 4 pedidos a la vez.
        private val aLaVez = if (suave) Semaphore(4) else null

        // Concurrent requests that need a login wait here, so only one /login goes out per
        // session.
        suspend fun entrar(revalidar: Boolean = false): String? = cerrojo.withLock {
            val ahora = System.currentTimeMillis()
            if (suave) {
                if (!revalidar && token != null && ahora - cuando < TOKEN_DURA) return token
                // Sin token en memoria se prueba el guardado en disco, si no ha caducado.
                if (!revalidar && token == null) {
                    leerToken?.invoke()?.let { (t, c) ->
                        // Un sello en el futuro (reloj cambiado) no vale: se vuelve a entrar.
                        val desgaste = ahora - c
                        // Keeping the disk stamp in cuando, rather than the current time, makes
                        // the check above expire this token when the saved one would have expired.
                        // A missing stamp reads as 0, so its age is far over the limit and the
                        // token is refused.
                        if (desgaste in 0 until TOKEN_DURA) { token = t; tokenDe = "disco"; cuando = c; return t }
                    }
                }
                if (ahora < sinEntrarHasta) return null
            }
            val apiKey = claveDe() ?: return null
            // Outside suave mode the cached token is reused only if it came from the same key, so
            // changing the user key forces a new login.
            if (!suave && !revalidar && token != null && tokenDe == apiKey && ahora - cuando < TOKEN_DURA) return token
            withContext(Dispatchers.IO) {
                try {
                    val body = JSONObject().put("apikey", apiKey).toString()
                        .toRequestBody("application/json".toMediaType())
                    red.newCall(Request.Builder().url("$BASE/login").post(body).build()).execute().use { resp ->
                        // Cualquier respuesta distinta de 200: la clave no entró.
                        if (resp.code != 200) {
                            Log.w("PlayerStream", "$nombre: la clave no vale (HTTP ${resp.code})")
                            token = null
                            // In suave mode a rejected key blocks new logins for 15 minutes, and
                            // callers get null without a network call.
                            if (suave) sinEntrarHasta = System.currentTimeMillis() + 900_000L
                            return@withContext null
                        }
                        val tok = JSONObject(resp.body?.string() ?: "{}").optJSONObject("data")?.optString("token")?.ifEmpty { null }
                        if (tok != null) {
                            token = tok; tokenDe = apiKey; cuando = System.currentTimeMillis()
                            if (suave) guardarToken?.invoke(tok, cuando)
                        }
                        tok
                    }
                } catch (e: Exception) {
                    Log.w("PlayerStream", "$nombre: sin conexión (${e.javaClass.simpleName})")
                    // En suave, un minuto sin volver a intentarlo.
                    if (suave) sinEntrarHasta = System.currentTimeMillis() + 60_000L
                    null
                }
            }
        }

        suspend fun pedir(ruta: String, vararg q: Pair<String, Any>): JSONObject? {
            var revalidando = false
            repeat(3) { intento ->
                val token = entrar(revalidar = revalidando) ?: return null
                // A 401 forces exactly one fresh login on the next attempt. Later attempts go back
                // to the cached token.
                revalidando = false
                if (suave) {
                    val pausa = pausaHasta - System.currentTimeMillis()
                    // In suave mode every request on the session waits out the pause left by any
                    // 429.
                    if (pausa > 0) delay(pausa)
                }
                /* Código HTTP, cuerpo y la espera que pide Retry-After (entre 1 y 120 s);
                   null si falla la red. */
                suspend fun llamar(): Triple<Int, String, Long?>? = withContext(Dispatchers.IO) {
                    try {
                        val url = ("$BASE$ruta".toHttpUrl().newBuilder()
                            .apply { q.forEach { (k, v) -> addQueryParameter(k, v.toString()) } }).build()
                        red.newCall(Request.Builder().url(url)
                            .header("Authorization", "Bearer $token").build()).execute().use { resp ->
                            Triple(resp.code, resp.body?.string() ?: "",
                                resp.header("Retry-After")?.toDoubleOrNull()
                                    ?.let { (it * 1000).toLong().coerceIn(1000, 120_000) })
                        }
                    } catch (e: Exception) {
                        Log.w("PlayerStream", "$nombre $ruta: ${e.javaClass.simpleName}"); null
                    }
                }
                // The permit covers only the network call, so waits and delays do not hold one of
                // the four slots.
                val r = if (aLaVez != null) aLaVez.withPermit { llamar() } else llamar()
                if (r == null) {
                    // Fallo de red: se espera un poco más en cada intento.
                    delay(intento * 1000L + 1000L)
                    return@repeat
                }
                when (r.first) {
                    // A 200 with a body that does not parse counts as an empty answer, not as a
                    // failure.
                    200 -> return r.second.let { try { JSONObject(it) } catch (e: Exception) { JSONObject() } }
                    401 -> revalidando = true   // token caducado: se vuelve a entrar
                    // An empty object makes serie move on to the next id and makes episodiosDe
                    // stop with what it has.
                    404 -> return JSONObject()  // no existe: respuesta vacía
                    429 -> if (!suave) delay(2000L) else {
                        // Without a usable Retry-After, the wait is 5 s, then 10 s, then 15 s. A
                        // header of "2.5" gives 2500 ms, "0" is raised to 1000 ms and "600" is
                        // capped at 120000 ms. A non-numeric header gives null.
                        val d = r.third ?: ((intento + 1) * 5000L)
                        // maxOf stops a shorter pause from one request cutting short a longer
                        // pause set by another request on the same session.
                        pausaHasta = maxOf(pausaHasta, System.currentTimeMillis() + d)
                        Log.w("PlayerStream", "$nombre: demasiadas peticiones (429), se espera ${d / 1000} s")
                        delay(d)
                    }
                    else -> {
                        Log.w("PlayerStream", "$nombre $ruta: HTTP ${r.first}")
                        return null
                    }
                }
            }; return null
        }
    }
}
