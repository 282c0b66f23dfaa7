package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.datos.ClavesNativas
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * PlayMax como fuente de estrenos.
 *
 * El calendario se pide por meses con la clave de API (la de la app o
 * la propia) y la sesión de la cuenta conectada. La cuenta se conecta
 * autorizando en el navegador el código que da [pedirAutorizacion].
 */
object FuentePlayMax : FuenteEstrenos {
    override val id = "playmax"
    override val nombre = "PlayMax"

    /** El aviso de uso de la API de PlayMax. */
    const val AVISO = "Este producto utiliza la API de PlayMax pero no está respaldado ni certificado por PlayMax."

    /** La página de PlayMax donde crear una app para obtener la clave. */
    const val CREAR_APP = "https://playmax.mx/documentacion_api.php"

    private const val API = "https://playmax.mx/api/json"
    private const val COMUN = "playmax"
    private const val PENDIENTE = "playmax_pendiente"

    private val red = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /** Clave propia guardada (puede no haberla). */
    fun propia(): String? = Comunes.mapa(COMUN)["clave"] as String?

    /**
     * Clave de la app (ClavesNativas). Tiene prioridad sobre la propia;
     * vacía cuenta como ninguna.
     */
    fun deLaApp(): String? = ClavesNativas.dame("playmax")?.ifEmpty { null }

    /** La clave que usan las llamadas: la de la app o la propia. */
    fun clave(): String? = deLaApp() ?: propia()

    /** Hay clave de la app. */
    fun hayDeLaApp(): Boolean = ClavesNativas.hay("playmax")

    // Hace falta una clave y además la cuenta conectada.
    override fun disponible(): Boolean = (hayDeLaApp() || propia() != null) && sesion() != null

    fun ponerClave(clave: String?) {
        // Si cambia la clave que se usa, se borra la sesión guardada; la
        // propia se guarda igual aunque la de la app siga puesta.
        val nueva = deLaApp() ?: clave.orEmpty().trim().ifEmpty { null }
        // The comparison must run before the key is stored, because afterwards clave() would
        // already return the new value and the session would never be cleared. While the app key
        // is set, nueva is that key and the session stays.
        if (nueva != clave()) ponerSesion(null, null)
        Comunes.ponerEnMapa(COMUN, "clave", clave)
    }

    /** Autorización guardada y nombre de la cuenta conectada. */
    fun sesion(): String? = Comunes.mapa(COMUN)["sesion"] as String?
    fun usuario(): String? = Comunes.mapa(COMUN)["usuario"] as String?

    private fun ponerSesion(auth: String?, usuario: String?) {
        Comunes.ponerEnMapa(COMUN, "sesion", auth)
        Comunes.ponerEnMapa(COMUN, "usuario", usuario)
    }

    /** La autorización en curso (código, url y cuándo se pidió), guardada
     *  para sobrevivir a cerrar la app. Caduca a los 55 minutos. */
    class Pendiente(val auth: String, val url: String, val desde: Long) {
        /**
         * 55 minutes is 3,300,000 ms.
         */
        fun caducada(): Boolean = System.currentTimeMillis() - desde > 55 * 60_000L
    }

    fun guardarPendiente(p: Pendiente?, abierto: Boolean) {
        Datos.guardar(PENDIENTE) {
            // Clearing writes an empty object, which pendienteGuardada reads as no pending
            // authorization.
            if (p == null) JSONObject()
            else JSONObject().put("auth", p.auth).put("url", p.url)
                .put("desde", p.desde).put("abierto", abierto)
        }
    }

    fun pendienteGuardada(): Pair<Pendiente, Boolean>? {
        val j = Datos.leer(PENDIENTE)
        val auth = j.optString("auth")
        // No code stored, or an empty object, means nothing is pending.
        if (auth.isEmpty()) return null
        val p = Pendiente(auth, j.optString("url"), j.optLong("desde"))
        // An expired code is not returned, so the flow starts over with pedirAutorizacion.
        if (p.caducada()) return null
        return p to j.optBoolean("abierto")
    }

    /** Error de la API ya traducido a español, con su código. */
    class FalloPlayMax(mensaje: String, val codigo: Int = 0) : Exception(mensaje)

    /**
     * Lee el estado de la autorización: si ya está aprobada, se guarda la
     * sesión y se devuelve el nombre; si todavía no, null; si hubo un
     * error de verdad, excepción. No usa [pedir], que reintenta con el
     * código 7.
     */
    suspend fun comprobarAutorizacion(p: Pendiente): String? {
        val clave = clave()
            ?: throw FalloPlayMax("Falta la clave de API de PlayMax.")
        /**
         * The pending code is sent as the session token, because no session is stored until it is
         * approved.
         */
        val json = withContext(Dispatchers.IO) {
            val cuerpo = try {
                red.newCall(
                    Request.Builder()
                        .url("$API/get/user_data/v1/$clave/${p.auth}/")
                        .header("User-Agent", "PlayerStream")
                        .build()
                ).execute().use { it.body?.string() ?: "" }
            } catch (e: Exception) {
                throw FalloPlayMax("PlayMax no contesta (${e.javaClass.simpleName}).")
            }
            // A body that is not JSON, an empty one included, is an error, not "not approved yet".
            try { JSONObject(cuerpo) } catch (e: Exception) {
                throw FalloPlayMax("PlayMax no contesta bien.")
            }
        }
        val error = json.optJSONObject("error")
        /**
         * A missing error object or code counts as 0.
         */
        val codigo = error?.optInt("code") ?: 0
        val result = json.optJSONObject("result")
        /**
         * Approval means no error code plus a result with a positive id or a non-empty name.
         */
        if (codigo == 0 && result != null &&
            (result.optInt("id") > 0 || result.optString("name").isNotEmpty())) {
            val nombre = result.optString("name")
            ponerSesion(p.auth, nombre)
            return nombre
        }
        Log.i("PlayerStream", "PLAYMAX: la autorización aún no está aprobada (error $codigo)")
        // 0, 3 y 33 cuentan como aún no aprobada; el resto es un error.
        if (codigo != 0 && codigo != 3 && codigo != 33) {
            val mensaje = when (codigo) {
                1 -> "La clave de API de PlayMax no vale."
                7 -> "PlayMax pide ir más despacio: prueba dentro de un momento."
                32 -> "PlayMax ha bloqueado esta clave de API."
                else -> "PlayMax: ${
                    error?.optString("message")?.ifEmpty { null } ?: "error $codigo"
                }."
            }
            throw FalloPlayMax(mensaje, codigo)
        }
        return null
    }

    override suspend fun traer(
        pais: String, desde: LocalDate, hasta: LocalDate, conMapear: Boolean,
    ): List<Estreno> {
        val pm = Paises.dePlayMax(pais)
        val out = mutableListOf<Estreno>()
        // Un mes entero por llamada.
        val meses = generateSequence(desde.withDayOfMonth(1)) { it.plusMonths(1) }
            .takeWhile { !it.isAfter(hasta) }.toList()
        for (mes in meses) {
            // One cache entry per country and month, kept 24 h (86,400,000 ms).
            val clave = "playmax:$pm:${mes.year}-${mes.monthValue}"
            val json = CacheEstrenos.get(clave, 86_400_000L)
                ?: try {
                    (pedir(
                        "calendar", conSesion = true,
                        "month" to mes.monthValue.toString(),
                        "year" to mes.year.toString(),
                        "type" to "all",
                        "fichaType[]" to "1", "fichaType[]" to "2", "fichaType[]" to "3",
                        "releaseType[]" to "2", "releaseType[]" to "3", "releaseType[]" to "4",
                        "releaseCountry[]" to pm.toString(),
                        "releaseCountry[]" to "0",
                        "firstRelease" to "1",
                    ) as? JSONObject)?.toString()?.also { CacheEstrenos.put(clave, it) } ?: "{}"
                } catch (e: FalloPlayMax) {
                    // Sesión caducada o revocada: se borra antes de avisar.
                    if (e.codigo == 3 || e.codigo == 33) ponerSesion(null, null)
                    throw e
                }
            // The first and last months reach past the range, so deUnMes drops the days outside
            // desde..hasta.
            out += deUnMes(JSONObject(json), pm, desde, hasta, conMapear)
        }
        return out
    }

    private fun deUnMes(
        json: JSONObject,
        pm: Int,
        desde: LocalDate,
        hasta: LocalDate,
        conMapear: Boolean,
    ): List<Estreno> {
        val out = mutableListOf<Estreno>()
        val dias = json.optJSONArray("days") ?: return out
        val zona = ZoneId.systemDefault()
        for (i in 0 until dias.length()) {
            val dia = dias.optJSONObject(i) ?: continue
            val rels = dia.optJSONArray("releases") ?: continue
            for (j in 0 until rels.length()) {
                val rel = rels.optJSONObject(j) ?: continue
                val f = rel.optJSONObject("ficha") ?: continue
                // El instante del estreno (o, si no lo trae, el del día),
                // pasado a la zona del teléfono.
                val unix = rel.optJSONObject("date")?.optLong("unix")
                    ?: dia.optJSONObject("date")?.optLong("unix")
                    ?: continue
                // unix is in seconds. The local date can fall a day off the server's day near
                // midnight, and that date is the one checked against the range.
                val fecha = java.time.Instant.ofEpochSecond(unix)
                    .atZone(zona).toLocalDate()
                if (fecha.isBefore(desde) || fecha.isAfter(hasta)) continue
                // El tipo y el país vienen como texto con el número detrás
                // del último ':'.
                val tipoTxt = rel.optString("type")
                // With no ':' the whole text is used, so "4" and "x:4" both give 4. A type that is
                // not a number drops the release, even for series.
                val tipo = tipoTxt.substringAfterLast(':', tipoTxt).toIntOrNull()
                    ?: continue
                val paisTxt = rel.optString("country")
                // A country that is not a number counts as 0.
                val pais = paisTxt.substringAfterLast(':', paisTxt).toIntOrNull() ?: 0
                val esSerie = f.optBoolean("isSerie")
                // Las series pasan siempre; lo demás, solo si es del país
                // pedido o el país pedido es el 132.
                if (!esSerie && pais != pm && pm != 132) continue
                // Series are always "digital". Otherwise type 4 is "digital", while 2 and 3 are
                // "cines" only when conMapear is set; any other type is dropped.
                val formato = when {
                    esSerie -> "digital"
                    tipo == 4 -> "digital"
                    tipo == 2 || tipo == 3 ->
                        if (conMapear) "cines" else continue
                    else -> continue
                }
                val ep = f.optJSONObject("episode")
                out += Estreno(
                    tipo = if (esSerie) "serie" else "pelicula",
                    tmdb = null,
                    imdb = null,
                    titulo = f.optString("title"),
                    cartel = f.optString("poster").ifEmpty { null },
                    fondo = f.optString("cover").ifEmpty { null },
                    fecha = fecha,
                    clases = setOf(formato),
                    plataformas = emptyMap(),
                    temporada = ep?.optInt("season")?.takeIf { it > 0 },
                    episodio = ep?.optInt("episode")?.takeIf { it > 0 },
                    serieNueva = ep != null && ep.optInt("season") == 1
                        && ep.optInt("episode") == 1,
                    nota = f.optDouble("rating", 0.0),
                    votos = f.optInt("votes"),
                    popularidad = f.optInt("votes") / 100.0,
                    fuentes = setOf(id),
                    playmax = f.optInt("id").takeIf { it > 0 },
                    anio = f.optInt("year").takeIf { it > 0 }?.toString().orEmpty(),
                )
            }
        }
        return out
    }

    suspend fun enlaces(fichaId: Int): List<Pair<String, String>> {
        // Los ID de TMDb e IMDb salen de los enlaces externos de la ficha,
        // que pueden venir dentro de "info" o en la raíz.
        val ficha = try {
            pedir("ficha", conSesion = true, "fichaId" to fichaId.toString()) as? JSONObject
        } catch (_: Exception) { null } ?: return emptyList()
        val info = ficha.optJSONObject("info")
        val links = info?.optJSONArray("externalLinks")
            ?: ficha.optJSONArray("externalLinks") ?: return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until links.length()) {
            val url = links.optJSONObject(i)?.optString("link") ?: continue
            Regex("themoviedb\\.org/(movie|tv)/(\\d+)").find(url)?.let {
                // The TMDb value keeps the kind, as in "movie/603" or "tv/1399".
                out += "tmdb" to "${it.groupValues[1]}/${it.groupValues[2]}"
            }
            // "tt" needs at least five digits. One link can add both a tmdb and an imdb pair.
            Regex("(tt\\d{5,})").find(url)?.let { out += "imdb" to it.groupValues[1] }
        }
        return out
    }

    /**
     * Pide el código y la url de autorización (user_authorization). La
     * autorización se aprueba luego en el navegador y se comprueba con
     * [comprobarAutorizacion].
     */
    suspend fun pedirAutorizacion(): Pendiente {
        val json = pedir("user_authorization", conSesion = false)
            // A result that is not an object, or has no authKey, is treated the same as a refusal.
            as? JSONObject ?: throw FalloPlayMax("PlayMax no ha dado la autorización.")
        val auth = json.optString("authKey")
        if (auth.isEmpty()) throw FalloPlayMax("PlayMax no ha dado la autorización.")
        return Pendiente(auth, json.optString("authUrl"), System.currentTimeMillis())
    }

    /** Desconecta: quita la autorización en el servidor y, aunque eso
     *  falle, la sesión guardada. */
    suspend fun desconectar() {
        val token = sesion()
        if (token != null) {
            try {
                withContext(Dispatchers.IO) {
                    // The reply is closed unread; only reaching the server matters.
                    red.newCall(
                        Request.Builder()
                            .url("$API/get/remove_authorization/v1/${clave()}/$token/")
                            .header("User-Agent", "PlayerStream")
                            .build()
                    ).execute().close()
                }
            } catch (_: Exception) { /* la local se quita igual */ }
        }
        // Runs whether or not the server call worked, and also when there was no token.
        ponerSesion(null, null)
    }

    /** Comprueba la clave contra la API con app_info, que no necesita
     *  sesión: true si vale, false si no vale o está bloqueada (códigos 1
     *  y 32), null si no se sabe. */
    suspend fun claveVale(): Boolean? {
        return try {
            pedir("app_info", conSesion = false)
            true
        } catch (e: FalloPlayMax) {
            // Any other failure, including network errors and rate limits after the retries, gives
            // null: the key may still be valid.
            if (e.codigo == 1 || e.codigo == 32) false else null
        }
    }

    /** Lee los datos de la cuenta conectada y devuelve su nombre.
     *  Actualiza el nombre guardado y, si la sesión ya no vale (3 o 33),
     *  la borra. */
    suspend fun comprobar(): String? {
        val json = try {
            pedir("user_data", conSesion = true)
        } catch (e: FalloPlayMax) {
            // An expired or revoked session is cleared before the error reaches the caller.
            if (e.codigo == 3 || e.codigo == 33) ponerSesion(null, null)
            throw e
        }
        val res = json as? JSONObject
            ?: throw FalloPlayMax("PlayMax no contesta bien.")
        val nombre = res.optString("name")
        // The stored name changes only for a non-empty, different name. An empty name is still
        // returned.
        if (nombre.isNotEmpty() && nombre != usuario()) {
            ponerSesion(sesion(), nombre)
        }
        return nombre
    }

    private suspend fun pedir(pagina: String, conSesion: Boolean,
                              vararg parametros: Pair<String, String>): Any? {
        // Con los códigos 7 y 429 espera y reintenta hasta tres veces,
        // cada vez 3 s más.
        var intento = 0
        // With codes 7 and 429 it waits 3, 6 and 9 s, 18 s in all. The fourth failure is thrown,
        // so there are at most four calls.
        while (true) {
            try {
                return pedirUnaVez(pagina, conSesion, parametros)
            } catch (e: FalloPlayMax) {
                if (e.codigo != 7 && e.codigo != 429) throw e
                intento++
                if (intento > 3) throw e
                Log.i("PlayerStream", "PLAYMAX $pagina: más despacio, otra vez en ${3 * intento} s")
                delay(3_000L * intento)
            }
        }
    }

    private suspend fun pedirUnaVez(pagina: String, conSesion: Boolean,
                                    parametros: Array<out Pair<String, String>>): Any? =
        withContext(Dispatchers.IO) {
            val clave = clave()
                ?: throw FalloPlayMax("Falta la clave de API de PlayMax.")
            // A missing session fails here, before any network call.
            val token = (if (conSesion) sesion()
                ?: throw FalloPlayMax("Conecta tu cuenta de PlayMax.") else null)
            // The token becomes a path segment only when present, so the path always ends in "/",
            // for example ".../get/calendar/v1/<clave>/<token>/" followed by the query.
            val ruta = "$API/get/$pagina/v1/$clave/${token?.let { "$it/" } ?: ""}"
            // addQueryParameter encodes each pair and keeps repeated names, so the three
            // "fichaType[]" values all reach the server.
            val url = ruta.toHttpUrl().newBuilder()
                .apply { parametros.forEach { (k, v) -> addQueryParameter(k, v) } }
                .build()
            val cuerpo = try {
                red.newCall(
                    Request.Builder()
                        .url(url)
                        .header("User-Agent", "PlayerStream")
                        .build()
                ).execute().use {
                    // Un 429 se devuelve como error con su código.
                    if (it.code == 429) throw FalloPlayMax(
                        "PlayMax pide ir más despacio: prueba dentro de un momento.", 429)
                    it.body?.string() ?: ""
                }
            } catch (e: FalloPlayMax) {
                throw e
            } catch (e: Exception) {
                throw FalloPlayMax("PlayMax no contesta (${e.javaClass.simpleName}).")
            }
            val json = try {
                JSONObject(cuerpo)
            } catch (e: Exception) {
                throw FalloPlayMax("PlayMax no contesta bien.")
            }
            val error = json.optJSONObject("error")
            val codigo = error?.optInt("code") ?: 0
            if (codigo != 0) {
                Log.w("PlayerStream", "PLAYMAX $pagina: error $codigo (${error?.optString("message")})")
                val mensaje = when (codigo) {
                    1 -> "La clave de API de PlayMax no vale."
                    3, 33 -> "La sesión de PlayMax ha caducado: vuelve a conectar tu cuenta."
                    7 -> "PlayMax pide ir más despacio: prueba dentro de un momento."
                    32 -> "PlayMax ha bloqueado esta clave de API."
                    else -> "PlayMax: ${
                        error?.optString("message")?.ifEmpty { null } ?: "error $codigo"
                    }."
                }
                throw FalloPlayMax(mensaje, codigo)
            }
            // The result can be an object, an array, a plain value or null; callers cast it and
            // treat anything else as a bad reply.
            json.opt("result")
        }
}
