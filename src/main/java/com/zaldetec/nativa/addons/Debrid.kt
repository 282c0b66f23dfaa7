package com.zaldetec.nativa.addons

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Sabidos
import org.json.JSONArray
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.RequestBody
import java.io.IOException
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.zaldetec.nativa.motor.ReglasTorrent
import java.net.URLEncoder
import com.zaldetec.nativa.datos.Comunes
import kotlin.collections.ArrayDeque
import java.util.concurrent.CancellationException

/**
 * Debrid: desbloquea enlaces en AllDebrid, Real-Debrid, Premiumize, Debrid-Link o TorBox.
 *
 * Tres cosas lo protegen: un cache para no repetir, un freno por servicio para
 * no pasarse del cupo por segundo y por minuto, y una espera cuando un servicio se queda corto.
 */
object Debrid {
    /** Límite de peticiones de un servicio, con su pausa y su registro de horas. */
    class Freno(val porSegundo: Int, val porMinuto: Int) {
        /**
         * Volatile so a pause set on one thread is seen on others without taking candado.
         */
        @Volatile
        var pausaHasta: Long = 0L
        /**
         * ArrayDeque is not thread-safe; use it while holding candado.
         */
        val horas = ArrayDeque<Long>()
        val candado = Mutex()
    }

    private const val AGENTE = "AppDedicada"

    private const val CUENTA_DURA = 3_600_000L

    private const val CUENTA_SIN_SABER = 600_000L

    private const val GUARDAR_DESBLOQUEADO = 1_200_000L

    private const val NO_LO_TIENE = "no lo tiene en su cach\u00e9"

    private const val PAUSA_FRENO = 300_000L

    @Volatile
    private var baseDePrueba: String? = null

    private val ORDEN = listOf("alldebrid", "realdebrid", "premiumize", "debridlink", "torbox")

    val NOMBRES = mapOf(
        "alldebrid" to "AllDebrid",
        "realdebrid" to "Real-Debrid",
        "premiumize" to "Premiumize",
        "debridlink" to "Debrid-Link",
        "torbox" to "TorBox",
    )

    private val VIDEOS = setOf("mkv", "mp4", "avi", "m4v", "mov", "ts", "m2ts", "webm", "wmv", "mpg", "mpeg")

    internal val red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8L, TimeUnit.SECONDS)
        .readTimeout(25L, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        .dispatcher(Dispatcher().apply {
            maxRequests = 16
            // One host gets at most 8 of the 16 concurrent requests.
            maxRequestsPerHost = 8
        })
        .build()

    private val comprobar = Semaphore(4)

    internal val FRENOS: Map<String, Freno> = mapOf(
        "alldebrid" to Freno(8, 420),
        "realdebrid" to Freno(3, 175),
        "premiumize" to Freno(3, 175),
        "debridlink" to Freno(3, 175),
        "torbox" to Freno(3, 175),
    )

    private val desbloqueados = java.util.LinkedHashMap<String, Pair<Desbloqueado, Long>>()

    @Volatile
    var avisar: (String) -> Unit = { _ -> }

    /** Caché en memoria de las cuentas ya consultadas, por debrid, con el
     *  momento (en milisegundos) de la consulta. Guarda también las que
     *  no tienen cuenta (null). */
    private val cuentas = java.util.concurrent.ConcurrentHashMap<String, Pair<ReglasMalo.CuentaDebrid?, Long>>()

    private val mirandoCuenta = Mutex()

    private val avisados = ConcurrentHashMap<String, Long>()

    private val addonsSinDebrid = ConcurrentHashMap<String, Long>()

    /** URL de la API de AllDebrid con el agente y los parámetros dados. */
    internal fun ad(ruta: String, vararg params: Pair<String, String>): String {
        val b = "https://api.alldebrid.com/v4/$ruta".toHttpUrl().newBuilder()
        // addQueryParameter encodes each value, so the link may contain any characters.
        b.addQueryParameter("agent", AGENTE)
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build().toString()
    }

    private suspend fun adDesbloquear(link: String, clave: String): Desbloqueado? {
        val respuesta = pedir(ad("link/unlock", "link" to link), clave).second
        // Any status other than "success" throws; if errorAd finds no message, a fixed text is
        // used.
        if (respuesta.optString("status") != "success") {
            throw FalloDebrid(errorAd(respuesta) ?: "no dio el enlace")
        }
        // A successful reply without data gives null, not an error.
        val datos = respuesta.optJSONObject("data") ?: return null
        var enlace = datos.optString("link")
        // Sin enlace todavía: se consulta el "delayed" hasta 20 veces (2 = listo, 3 = falló).
        if (enlace.isEmpty() && datos.has("delayed")) {
            var intento = 0
            // Polls at most 20 times with 2 s between tries, so the wait is about 40 s before
            // giving up with an empty link.
            while (intento < 20) {
                delay(2000L)
                val estado = pedir(ad("link/delayed", "id" to datos.opt("delayed").toString()), clave)
                    .second.optJSONObject("data")
                // codigo is null when the reply has no data; that try is counted and polling goes
                // on.
                val codigo = estado?.optInt("status")
                if (estado != null && codigo == 2) {
                    enlace = estado.optString("link")
                    break
                }
                // Status 3 is final, so it throws at once instead of using the remaining tries.
                if (codigo == 3) throw FalloDebrid("no pudo preparar el enlace")
                intento++
            }
        }
        if (enlace.isEmpty()) return null
        return Desbloqueado(enlace, datos.optString("filename"), datos.optLong("filesize"), "AllDebrid")
    }

    /** Desbloquea un magnet en AllDebrid: lo sube, y si ya está en su
     *  caché busca la lista de archivos, elige uno y lo desbloquea. Si no
     *  está en caché lo borra de la cuenta y falla. */
    private suspend fun adTorrent(magnet: String, clave: String, fileIdx: Int?, buscado: String): Desbloqueado? {
        val subida = pedir(ad("magnet/upload", "magnets[]" to magnet), clave).second as JSONObject
        val m = subida.optJSONObject("data")?.optJSONArray("magnets")?.optJSONObject(0)
            ?: throw FalloDebrid(errorAd(subida) ?: "no dio el enlace")
        val error = m.optJSONObject("error")
        if (error != null) throw FalloDebrid(errorAd(m) ?: error.optString("message"))
        val id = m.opt("id")?.toString() ?: throw FalloDebrid("no dio el enlace")
        // A failed delete is ignored so the caller always gets the "not in cache" error.
        if (!m.optBoolean("ready")) {
            // No sirve dejarlo bajando en la cuenta.
            try {
                pedir(ad("magnet/delete", "id" to id), clave)
            } catch (e: Exception) {
            }
            throw FalloDebrid("no lo tiene en su cach\u00e9")
        }
        val archivos = ArrayList<Triple<String, String, Long>>()
        val estado = (pedir(ad("magnet/status", "id" to id), clave).second as JSONObject)
            .optJSONObject("data")?.opt("magnets")
        // "magnets" puede venir como objeto o como lista.
        val mag = (estado as? JSONObject) ?: (estado as? JSONArray)?.optJSONObject(0)
        val links = mag?.optJSONArray("links")
        if (links != null) {
            for (i in 0 until links.length()) {
                val l = links.optJSONObject(i) ?: continue
                archivos.add(Triple(l.optString("link"), l.optString("filename"), l.optLong("size")))
            }
        }
        // magnet/files is asked only when magnet/status returned no usable links.
        if (archivos.isEmpty()) {
            val data = (pedir(ad("magnet/files", "id[]" to id), clave).second as JSONObject).optJSONObject("data")
            aplanar(data?.optJSONArray("magnets")?.optJSONObject(0)?.optJSONArray("files"), "", archivos)
        }
        val elegido = elegir(archivos, fileIdx, buscado) ?: throw FalloDebrid("el torrent no tiene v\u00eddeo")
        val d = adDesbloquear(elegido.first, clave) ?: return null
        var nombre = d.nombre
        // If the unlock gave no name, the last segment of the listed path is used.
        if (nombre.isEmpty()) nombre = elegido.second.substringAfterLast('/')
        // The unlocked size is kept when positive; otherwise the size from the file listing is
        // used.
        return d.copy(nombre = nombre, tamano = if (d.tamano > 0L) d.tamano else elegido.third)
    }

    /** Recorre el árbol de archivos de AllDebrid ("n" nombre, "e" hijos,
     *  "l" enlace, "s" tamaño) y junta los archivos con su ruta. */
    private fun aplanar(array: JSONArray?, ruta: String, lista: MutableList<Triple<String, String, Long>>) {
        if (array == null) return
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            // Top-level entries get no leading slash, so paths look like "Folder/sub/a.mkv".
            val nombre = if (ruta.isEmpty()) o.optString("n") else "$ruta/${o.optString("n")}"
            // A node with "e" is a folder and is walked recursively. A node with neither "e" nor
            // "l" is skipped.
            if (o.has("e")) aplanar(o.optJSONArray("e"), nombre, lista)
            else if (o.has("l")) lista.add(Triple(o.optString("l"), nombre, o.optLong("s")))
        }
    }

    /** Avisa si LA cuenta de ESTE debrid está vencida o por vencer. El
     *  aviso de por vencer se recuerda en disco para no repetirlo antes
     *  de que toque. */
    private fun avisarSiToca(s: String, debrid: ReglasMalo.CuentaDebrid?) {
        val ahora = System.currentTimeMillis() / 1000L
        val msg = ReglasMalo.avisoDeCuenta(NOMBRES[s] ?: s, debrid, ahora) ?: return
        // Expired accounts are throttled only by the in-memory key "caducado|<debrid>", not by the
        // saved file.
        if (ReglasMalo.caducada(debrid)) {
            avisarUnaVez("caducado|$s", msg); return
        }
        // If reading fails, it starts from an empty object, so the notice can still go out.
        val av = try { Datos.leer("avisos_debrid") } catch (e: Exception) { org.json.JSONObject() }
        // A stored 0 or a missing entry becomes null, which tocaAvisar receives as never notified.
        val ultimo = av.optLong(s, 0L).takeIf { it > 0L }
        if (!ReglasMalo.tocaAvisar(ultimo, ahora)) return
        try { Datos.guardar("avisos_debrid") {
            av.put(s, ahora)
        } } catch (e: Exception) { /* si no se puede guardar, se avisa igual */ }
        Log.i("PlayerStream", "Debrid ${NOMBRES[s]}: aviso de que caduca pronto")
        avisar(msg)
    }

    /** Avisa de `s` sólo si tocaAvisar dice que toca desde el último
     *  aviso con esa misma clave (guardado en memoria). */
    private fun avisarUnaVez(s: String, s1: String) {
        val ahora = System.currentTimeMillis() / 1000L
        if (!ReglasMalo.tocaAvisar(avisados[s], ahora)) return
        avisados[s] = ahora
        Log.i("PlayerStream", "Aviso del debrid: ${s.substringBefore('|')}")
        avisar(s1)
    }

    /** Las claves que probar, en orden, para ESTE enlace: la del debrid
     *  pedido o las de todo el orden. Si no hay ninguna configurada, las
     *  que traen la dirección del enlace o la de su addon. */
    private fun clavesPara(s: String?, enlace: Enlace?): List<Pair<String, String>> {
        val todas = claves()
        // An empty debrid name is treated like null, so every debrid in ORDEN is tried in order.
        val claves = if (!s.isNullOrEmpty()) listOf(s) else ORDEN
        val prueba = ArrayList<Pair<String, String>>()
        for (k in claves) todas[k]?.let { prueba.add(Pair(k, it)) }
        // Keys are taken from the link or addon address only when no configured key matched. They
        // are filtered to the requested debrid if one was given, and duplicates are dropped.
        if (prueba.isEmpty() && enlace != null) {
            val urls = (ReglasMalo.clavesDeLaDireccion(enlace.url) +
                ReglasMalo.clavesDeLaDireccion(enlace.addon))
                .filter { s.isNullOrEmpty() || it.first == s }.distinct()
            return urls
        }
        return prueba
    }

    /** Las claves configuradas, en el orden de preferencia. */
    private fun conClave(): List<Pair<String, String>> =
        ORDEN.mapNotNull { k -> claves()[k]?.let { k to it } }

    /** Estado guardado de la cuenta de esta clave, si todavía está
     *  fresco: una hora si tiene cuenta, diez minutos si no. */
    private fun cuentaConGuardada(k: String): Pair<ReglasMalo.CuentaDebrid?, Long>? {
        val guardada = cuentas[k] ?: return null
        val (hit, cuando) = guardada
        // A cached lookup stays fresh for one hour if it found an account and ten minutes if it
        // found none. An entry saved at 0 ms with an account is reused until 3,600,000 ms.
        val vida = if (hit != null) 3600_000L else 600_000L
        return if (System.currentTimeMillis() - cuando < vida) guardada else null
    }

    /** Apunta en Sabidos.debrid, bajo `hash|nombre`, cómo resultó el
     *  desbloqueo del torrent. */
    private fun desbloquearTorrentApuntar(eraCacheado: Boolean, nombre: String?, hash: String, cayóUna: Boolean) {
        // Only recorded when the torrent was cached and a name is known.
        if (eraCacheado && nombre != null) Sabidos.debrid.poner("$hash|$nombre", arrayOf<Any?>(if (cayóUna) 1 else 0))
    }

    /** Pide a Debrid-Link el enlace directo de un archivo. */
    private suspend fun dlDesbloquear(url: String, clave: String): Desbloqueado? {
        val r = pedir(
            "https://debrid-link.com/api/v2/downloader/add", clave, JSONObject().put("url", url).json()
        ).second as JSONObject
        // An unsuccessful reply throws. A success without "value" or without "downloadUrl" returns
        // null instead.
        if (!r.optBoolean("success")) throw FalloDebrid(r.optString("error").ifEmpty { "no dio el enlace" })
        val v = r.optJSONObject("value") ?: return null
        val directo = v.optString("downloadUrl")
        if (directo.isEmpty()) return null
        return Desbloqueado(directo, v.optString("name"), v.optLong("size"), "Debrid-Link")
    }

    private suspend fun dlTorrent(url: String, clave: String, episodio: Int?, historial: String): Desbloqueado? {
        val body = JSONObject().put("url", url).put("async", true).json()
        val (_, r) = pedir("https://debrid-link.com/api/v2/seedbox/add", clave, body)
        if (!r.optBoolean("success")) throw FalloDebrid(r.optString("error").ifEmpty { "no dio el enlace" })
        val archivos = r.optJSONObject("value")?.optJSONArray("files") ?: return null
        // Solo cuentan los ficheros ya descargados del todo (o sin porcentaje)
        val listos = (0 until archivos.length()).map { archivos.getJSONObject(it) }
            .filter { !it.has("downloadPercent") || it.optInt("downloadPercent") == 100 }
            .map { Triple(it.optString("downloadUrl"), it.optString("name"), it.optLong("size")) }
        val (enlace, nombre, tam) = elegir(listos, episodio, historial)
            ?: throw FalloDebrid("no lo tiene en su caché")
        return Desbloqueado(enlace, nombre, tam, "Debrid-Link")
    }

    /**
     * A name with no dot yields "", which is never in VIDEOS. The extension check ignores case.
     */
    private fun <T> Triple<T, String, *>.esVideo() = second.substringAfterLast('.', "").lowercase() in VIDEOS

    /** Junta el mensaje y el código de error de la respuesta, o null si no hay ninguno. */
    private fun errorAd(r: JSONObject): String? {
        val e = r.optJSONObject("error") ?: return null
        // Gives e.g. "Bad link (LINK_DOWN)". An empty code adds nothing, and if both parts are
        // empty the result is null.
        val aviso = listOf(e.optString("message"), e.optString("code").takeIf { it.isNotEmpty() }?.let { "($it)" })
            .filterNotNull().filter { it.isNotEmpty() }.joinToString(" ")
        return aviso.ifEmpty { null }
    }

    internal fun form(vararg pares: Pair<String, String>): FormBody {
        val b = FormBody.Builder()
        pares.forEach { (k, v) -> b.add(k, v) }
        return b.build()
    }

    private fun JSONObject.json() = toString().toRequestBody("application/json".toMediaType())

    /**
     * JSON null and a missing key both read as "", never as the text "null".
     */
    private fun leerCuentaTxt(c: JSONObject?, clave: String): String = c?.opt(clave)?.takeUnless { it == JSONObject.NULL }?.toString().orEmpty()

    /**
     * The '|' stops key "ab" from matching a value stored under "abc".
     */
    private fun olvidarCoincide(clave: String, valor: String): Boolean = valor.startsWith("$clave|")

    internal suspend fun noSeCancela(bloque: suspend () -> Unit) {
        // The block runs to the end even if the caller's coroutine is cancelled meanwhile.
        withContext(NonCancellable) { bloque() }
    }

    /** Se queda con el fichero más gordo. */
    private suspend fun pmDesbloquear(enlace: String, clave: String): Desbloqueado? {
        // The key is URL-encoded because it travels in the query string.
        val url = "https://www.premiumize.me/api/transfer/directdl?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
        val (_, r) = pedir(url, body = form("src" to enlace))
        if (r.optString("status") != "success") {
            throw FalloDebrid(r.optString("message").ifEmpty { "no dio el enlace" })
        }
        // An empty or absent content array leaves this null, so the single "location" field below
        // is used instead.
        val mejor = r.optJSONArray("content").let { c ->
            if (c == null) null else (0 until c.length()).map { c.getJSONObject(it) }.maxByOrNull { it.optLong("size") }
        }
        if (mejor != null) {
            // With no '/' in the path, the whole path is the name: "a/b/c.mkv" gives "c.mkv", and
            // "c.mkv" stays "c.mkv".
            return Desbloqueado(mejor.optString("link"), mejor.optString("path").substringAfterLast('/', mejor.optString("path")), mejor.optLong("size"), "Premiumize")
        }
        val url0 = r.optString("location")
        return if (url0.isEmpty()) null else Desbloqueado(url0, r.optString("filename"), r.optLong("filesize"), "Premiumize")
    }

    private suspend fun pmTorrent(enlace: String, clave: String, episodio: Int?, historial: String): Desbloqueado? {
        val url = "https://www.premiumize.me/api/transfer/directdl?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
        val (_, r) = pedir(url, body = form("src" to enlace))
        if (r.optString("status") != "success") {
            val m = r.optString("message").lowercase().let {
                // Any failure message containing "not", in any case (for example "Not cached"), is
                // reported as not cached; otherwise the server message or a generic one is used.
                if ("not" in it) "no lo tiene en su caché" else r.optString("message").ifEmpty { "no dio el enlace" }
            }
            throw FalloDebrid(m)
        }
        val archivos = r.optJSONArray("content")?.let { c ->
            (0 until c.length()).map { c.getJSONObject(it) }
        } ?: return null
        val (enl, ruta, tam) = archivos.map { Triple(it.optString("link"), it.optString("path"), it.optLong("size")) }
            .let { elegir(it, episodio, historial) } ?: throw FalloDebrid("el torrent no tiene vídeo")
        return Desbloqueado(enl, ruta.substringAfterLast('/', ruta), tam, "Premiumize")
    }

    private suspend fun rdDesbloquear(enlace: String, clave: String): Desbloqueado? {
        val (num, r) = pedir("https://api.real-debrid.com/rest/1.0/unrestrict/link", clave, form("link" to enlace))
        // A 4xx/5xx status with no error text is reported as "HTTP 503", for example.
        if (num >= 400 || r.has("error")) {
            throw FalloDebrid(r.optString("error").ifEmpty { "HTTP $num" })
        }
        val url = r.optString("download")
        return if (url.isEmpty()) null else Desbloqueado(url, r.optString("filename"), r.optLong("filesize"), "Real-Debrid")
    }

    // ── Real-Debrid ──

    private suspend fun rdTorrent(
        magnet: String, token: String, index: Int?, fileName: String, sino: Boolean = false,
    ): Desbloqueado? {
        // Añade el magnet y deja elegir el archivo.
        val base = "https://api.real-debrid.com/rest/1.0"
        val (_, torrent) = pedir("$base/torrents/addMagnet", token, form("magnet" to magnet))
        val id = torrent.optString("id")
        if (id.isEmpty()) {
            val d = torrent.optString("error")
            throw FalloDebrid(d.ifEmpty { "no dio el enlace" })
        }

        val (_, info) = pedir("$base/torrents/info/$id", token)
        val filesArr = info.optJSONArray("files")
        val files = (0 until (filesArr?.length() ?: 0)).map {
            // The `!!` runs only when filesArr exists, because the range is empty when it is null.
            val f = filesArr!!.getJSONObject(it)
            Triple(f.optInt("id"), f.optString("path"), f.optLong("bytes"))
        }
        val chosen = elegir(files, index, fileName)
        if (chosen != null) {
            pedir("$base/torrents/selectFiles/$id", token, form("files" to chosen.first.toString()))
        } else {
            // The torrent is deleted before throwing so it does not stay in the account.
            pedir("$base/torrents/delete/$id", token, method = "DELETE")
            throw FalloDebrid("el torrent no tiene vídeo")
        }

        // En el modo «solo los que lo tengan» solo cuenta lo cacheado: no se espera
        // una descarga.
        val tries = if (sino) 2 else 4
        // With one-second pauses this waits about 2 s, or 4 s outside "sino" mode.
        for (intento in 0 until tries) {
            val (_, inf) = pedir("$base/torrents/info/$id", token)
            val links = inf.optJSONArray("links")
            val estado = inf.optString("status")
            if (estado == "downloaded" && links != null && links.length() > 0) {
                // Only the first link is unlocked.
                return rdDesbloquear(links.getString(0), token)
            }
            // In this mode any status outside these four stops the polling early.
            if (sino && estado !in setOf(
                    "magnet_conversion", "waiting_files_selection", "queued", "downloaded"
                )
            ) break
            delay(1000)
        }
        // Sin enlace: se borra de la cola.
        pedir("$base/torrents/delete/$id", token, method = "DELETE")
        throw FalloDebrid("no lo tiene en su caché")
    }

    // ── caché de resultados por debrid ──
    private val SABIDOS_DEBRID = 3 * 24 * 3600 // 3 días

    private fun sabidoDebrid(ih: String, clave: String?): Boolean? {
        clave ?: return null
        val g = Sabidos.debrid.de("$ih|$clave", SABIDOS_DEBRID.toLong()) ?: return null
        if (g.optInt(1) == 1) return true           // caché positiva
        // The timestamp at index 0 is in seconds. A miss younger than 24 h returns false so it is
        // skipped. An older one returns null and is checked again.
        if (System.currentTimeMillis() / 1000 - g.optLong(0) < 24 * 3600) return false  // reciente: se salta
        return null                                  // caducada: se reverifica
    }

    fun servicioDe(url: String): String? = when {
        "alldebrid.com" in url -> "alldebrid"
        "real-debrid.com" in url -> "realdebrid"
        "premiumize.me" in url -> "premiumize"
        "debrid-link.com" in url -> "debridlink"
        "torbox.app" in url -> "torbox"
        else -> null
    }

    // Addon marcado sin debrid durante la última hora.
    private fun sinDebrid(url: String?): Boolean = url?.let { addonsSinDebrid[it] }?.let {
        // Timestamps here are in milliseconds, so one hour is 3,600,000.
        System.currentTimeMillis() - it < 60 * 60L * 1000
    } ?: false

    // ==================================================================================
    // DEBRID
    // ==================================================================================

    private suspend fun tbDesbloquear(u: String, tk: String): Desbloqueado? {
        val cuerpo = form("link" to u)
        val r = pedir("https://api.torbox.app/v1/api/webdl/createwebdownload", tk, cuerpo)
        val j = r.second
        if (!j.optBoolean("success")) throw FalloDebrid(errorTb(j) ?: "no dio el enlace")
        // A missing data or id returns null rather than throwing.
        val d = j.optJSONObject("data") ?: return null
        val id = d.opt("webdownload_id")?.toString() ?: return null
        // hasta 15 intentos, cada 2 s, a que TorBox tenga listo el enlace
        repeat(15) {
            // The token goes in the query string here, so it is URL-encoded.
            val q = pedir("https://api.torbox.app/v1/api/webdl/requestdl?token=${URLEncoder.encode(tk, "UTF-8")}&web_id=$id&zip_link=false").second
            if (q.optBoolean("success") && q.optString("data").startsWith("http"))
                return Desbloqueado(q.optString("data"), "", 0L, "TorBox")
            delay(2000)
        }
        // Reached after 15 tries with a 2 s delay each, about 30 s of waiting.
        throw FalloDebrid("aún lo está preparando: prueba otra vez en un rato")
    }

    private suspend fun tbTorrent(mag: String, tk: String, t: Int?, e: String?, soloCache: Boolean = false): Desbloqueado {
        // soloCache: si TorBox no lo tiene en caché, falla antes de crear el torrent
        if (soloCache) {
            ReglasTorrent.huella(mag)?.let { hash ->
                val q = pedir("https://api.torbox.app/v1/api/torrents/checkcached?hash=$hash&format=list", tk).second
                // Only a successful check with an empty list aborts. If the hash can't be derived
                // or the check fails, the torrent is still created.
                if (q.optBoolean("success") && (q.optJSONArray("data")?.length() ?: 0) == 0)
                    throw FalloDebrid("no lo tiene en su caché")
            }
        }
        val r = pedir("https://api.torbox.app/v1/api/torrents/createtorrent", tk, form("magnet" to mag))
        val tid = r.second.optJSONObject("data")?.opt("torrent_id")?.toString()
            ?: throw FalloDebrid(r.second.let { errorTb(it) ?: "no dio el enlace" })
        val info = pedir("https://api.torbox.app/v1/api/torrents/mylist?id=$tid&bypass_cache=true", tk).second
        // The answer may come as a "data" object or as the first entry of a "lista" array.
        val d = info.optJSONObject("data") ?: info.optJSONArray("lista")?.optJSONObject(0)
            ?: throw FalloDebrid("no dio el enlace")
        // There is no waiting here. Anything neither finished nor cached fails at once.
        if (!(d.optBoolean("download_finished") || d.optBoolean("cached")))
            throw FalloDebrid("no lo tiene en su caché")
        val files = d.optJSONArray("files") ?: throw FalloDebrid("el torrent no tiene vídeo")
        // (id, nombre, tamaño) de cada archivo
        val fl = (0 until files.length()).map { val f = files.getJSONObject(it); Triple(f.optInt("id"), f.optString("name"), f.optLong("size")) }
        val (id, nm, sz) = elegir(fl, t, e) ?: throw FalloDebrid("el torrent no tiene vídeo")
        val link = pedir("https://api.torbox.app/v1/api/torrents/requestdl?token=${URLEncoder.encode(tk, "UTF-8")}&torrent_id=$tid&file_id=$id&zip_link=false").second.optString("data")
        if (!link.startsWith("http")) throw FalloDebrid("no dio el enlace")
        // "a/b/ep.mkv" gives "ep.mkv", and a name without '/' is kept whole.
        return Desbloqueado(link, nm.substringAfterLast('/', nm), sz, "TorBox")
    }

    /**
     * Reserva un forat per a l'API d'aquest debrid: dorm fins que puc fer la
     * crida respectant màxim-per-segon i màxim-per-minut. Amb [respetarPausa],
     * falla de seguida si el debrid és dins de la seva pausa.
     */
    internal suspend fun turno(host: String, respetarPausa: Boolean) {
        // Hosts with no entry in FRENOS aren't throttled at all.
        val frena = FRENOS[host] ?: return
        // The pause is checked only on entry. A pause set while this call sleeps in the loop below
        // doesn't make it fail.
        if (respetarPausa && System.currentTimeMillis() < frena.pausaHasta) {
            throw FalloDebrid("pide ir más despacio: en pausa")
        }
        var pausa: Long
        // The mutex is released before sleeping, so other callers aren't blocked during the wait.
        // After waking, the loop checks again because others may have taken the free slot
        // meanwhile.
        while (true) {
            pausa = 0L
            frena.candado.lock()
            try {
                // One timestamp is used for pruning, counting and recording. For example, at the
                // minute cap with the oldest call 59,000 ms ago, the wait is 60,000 − 59,000 + 50
                // = 1,050 ms.
                val ara = System.currentTimeMillis()
                // Buidem del davant allò que ja és fora de la finestra d'un minut.
                while (frena.horas.isNotEmpty() && ara - frena.horas.first() >= 60_000) {
                    frena.horas.removeFirst()
                }
                val recentSegon = frena.horas.count { ara - it < 1_000 }

                when {
                    // Per minut: esperem a que la crida més vella deixi de comptar
                    // (amb un marge de 50 ms).
                    frena.horas.size >= frena.porMinuto ->
                        pausa = 60_000 - (ara - frena.horas.first()) + 50
                    // Per segon: esperem a que se'n vagi la primera de la finestra d'1 s.
                    recentSegon >= frena.porSegundo -> {
                        val primera = frena.horas.first { ara - it < 1_000 }
                        // For example, if the oldest call inside the last second was 700 ms ago,
                        // the wait is 1,000 − 700 + 20 = 320 ms.
                        pausa = 1_000 - (ara - primera) + 20
                    }
                    // Hi cabem: ens inscribim i passem.
                    else -> { frena.horas.addLast(ara); pausa = 0L }
                }
            } finally { frena.candado.unlock() }

            if (pausa <= 0L) return
            delay(pausa)
        }
    }

    /**
     * URL de l'API de cada debrid que comprova una clau. Amb [baseDePrueba]
     * apunta al servidor de proves.
     */
    internal fun urlCuenta(nombre: String, clave: String): String {
        val b = baseDePrueba
        return when (nombre) {
            "realdebrid" -> (b?.let { "$it/realdebrid" } ?: "https://api.real-debrid.com") + "/rest/1.0/user"
            "debridlink" -> (b?.let { "$it/debridlink" } ?: "https://debrid-link.com") + "/api/v2/account/infos"
            "alldebrid" -> if (b != null) "$b/alldebrid/v4/user?agent=AppDedicada" else ad("user")
            "premiumize" -> (b?.let { "$it/premiumize" } ?: "https://www.premiumize.me") +
                    "/api/account/info?apikey=${java.net.URLEncoder.encode(clave, "UTF-8")}"
            else /* torbox */ -> (b?.let { "$it/torbox" } ?: "https://api.torbox.app") + "/v1/api/user/me"
        }
    }

    /** Apunta l'instant en què aquest addon ha respost sense debrid. */
    fun addonSinDebrid(addon: String) {
        // A later call overwrites the earlier instant.
        addonsSinDebrid[addon] = System.currentTimeMillis()
    }

    /**
     * El flux PIN de AllDebrid. Retorna el pin, la URL que s'ensenya a
     * l'usuari i el parell (segons fins que caduca, codi "check").
     */
    suspend fun allDebridCodigo(): Triple<String, String, Pair<Int, String>> {
        val (codigo, cos) = pedir((baseDePrueba?.let { "$it/alldebrid" } ?: "https://api.alldebrid.com") + "/v4.1/pin/get?agent=AppDedicada")
        val data = cos.optJSONObject("data")
            ?: throw FalloDebrid("AllDebrid no contesta (HTTP $codigo).")
        // An empty pin is treated the same as missing data.
        val pin = data.optString("pin").also { if (it.isEmpty()) throw FalloDebrid("AllDebrid no contesta (HTTP $codigo).") }
        // user_url: la URL per a l'usuari. Si no hi és, fem servir base_url + "?pin=X".
        val url = data.optString("user_url").ifEmpty {
            val base = data.optString("base_url").ifEmpty { "https://alldebrid.com/pin/" }
            "$base?pin=$pin"
        }
        // Without expires_in, the pin is taken to last 600 seconds.
        val exp = data.optInt("expires_in", 600)
        return Triple(pin, url, exp to data.optString("check"))
    }

    /**
     * Comprova si l'usuari ja ha autoritzat el pin. Retorna null si encara
     * no, l'API key d'AD altrament.
     */
    suspend fun allDebridMirar(pin: String, check: String): String? {
        val body = form("agent" to "AppDedicada", "check" to check, "pin" to pin)
        val (_, cos) = pedir((baseDePrueba?.let { "$it/alldebrid" } ?: "https://api.alldebrid.com") + "/v4/pin/check", null, body)
        val data = cos.optJSONObject("data") ?: return null
        if (!data.optBoolean("activated")) return null
        // An empty apikey is reported as not yet authorised.
        return data.optString("apikey").ifEmpty { null }
    }

    /**
     * Comprova els comptes debrid de l'enllaç i avisa dels que toquin. Si cap
     * no està caducat, l'avís és per a l'addon (si no és hoster ni torrent).
     */
    suspend fun avisarDe(nombre: String?, enlace: Enlace?) {
        // filter, unlike any, runs over every key, so each account is checked and warned about
        // even after an expired one is found.
        val caducadas = clavesPara(nombre, enlace).filter { (debrid, clave) ->
            val cuenta = cuentaCon(debrid, clave)
            avisarSiToca(debrid, cuenta)
            ReglasMalo.caducada(cuenta)
        }
        // Hoster and torrent links never produce an addon warning.
        val addon = enlace?.takeUnless { it.hoster || it.torrent }?.nombreAddon
        if (caducadas.isEmpty() && addon != null) {
            avisarUnaVez("addon|$addon", ReglasMalo.avisoDelAddon(addon))
        }
    }

    /**
     * Vertader si l'addon de l'enllaç ha respost sense debrid o si alguna de
     * les claus debrid que li toquen està caducada.
     */
    suspend fun caducado(nombre: String?, enlace: Enlace?): Boolean {
        // This is checked first, so no account lookup happens for an addon already marked as
        // answering without debrid.
        if (sinDebrid(enlace?.addon)) return true
        // any stops at the first expired key, so later accounts aren't looked up.
        return clavesPara(nombre, enlace).any { (debrid, clave) ->
            ReglasMalo.caducada(cuentaCon(debrid, clave))
        }
    }

    /** Claus debrid desades, per nom de debrid. */
    fun claves(): Map<String, String> = Comunes.mapa("debrid")

    /** El compte d'un nom i la seva clau, o null si no hi ha clau. */
    suspend fun cuenta(nombre: String): ReglasMalo.CuentaDebrid? {
        val clave = claves()[nombre] ?: return null
        return cuentaCon(nombre, clave)
    }

    private const val DESBLOQUEO_TTL_MS = 20L * 60_000

    internal suspend fun cuentaCon(servicio: String, key: String): ReglasMalo.CuentaDebrid? {
        val id = "${key.hashCode()}$servicio|"
        cuentaConGuardada(id)?.let { return it.first }
        // A single lock for all services, so only one account lookup runs at a time.
        mirandoCuenta.lock()
        try {
            // Otra llamada puede haberla guardado mientras se esperaba el cerrojo
            cuentaConGuardada(id)?.let { return it.first }
            val cuenta = try {
                kotlinx.coroutines.withTimeoutOrNull(10_000) { consultarCuenta(servicio, key) }
            } catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) {
                com.zaldetec.nativa.datos.Log.w("PlayerStream",
                    "Debrid ${NOMBRES[servicio]}: no se ha podido mirar su cuenta (${e.javaClass.simpleName})")
                null
            }
            // Failed and timed-out lookups are stored too, as null with their time.
            cuentas[id] = cuenta to System.currentTimeMillis()
            val estado = cuenta?.estado ?: "sin saber"
            // hasta is in seconds, and Date wants milliseconds.
            val hasta = cuenta?.hasta?.let { " (premium hasta ${java.util.Date(it * 1000)})" } ?: ""
            com.zaldetec.nativa.datos.Log.i("PlayerStream", "Debrid ${NOMBRES[servicio]}: su cuenta, $estado$hasta")
            return cuenta
        } finally {
            mirandoCuenta.unlock()
        }
    }

    /** Una llamada a la API de un debrid (Pedir.kt): su código y su JSON. Con [reintentar], otra vez si falla la red. */
    suspend fun pedir(url: String, clave: String? = null, body: RequestBody? = null, method: String? = null,
                      deFondo: Boolean = false, reintentar: Boolean = false): Pair<Int, JSONObject> =
        try {
            com.zaldetec.nativa.addons.pedir(url, deFondo, clave, method ?: "GET", body)
        } catch (e: IOException) {
            if (!reintentar) throw e
            delay(1000)
            com.zaldetec.nativa.addons.pedir(url, deFondo, clave, method ?: "GET", body)
        }

    /**
     * El vídeo de la lista (id o enlace, nombre, tamaño): el de [indice] si es vídeo, si no el que
     * se llame como [buscado], si no el mayor.
     */
    fun <T> elegir(archivos: List<Triple<T, String, Long>>, indice: Int?, buscado: String?): Triple<T, String, Long>? {
        val videos = archivos.filter { it.esVideo() }
        indice?.let { archivos.getOrNull(it) }?.takeIf { it.esVideo() }?.let { return it }
        val nombre = buscado?.substringAfterLast('/')?.lowercase()?.takeIf { it.isNotEmpty() }
        if (nombre != null) videos.firstOrNull { it.second.substringAfterLast('/').lowercase() == nombre }?.let { return it }
        return videos.maxByOrNull { it.third }
    }

    /** El error que da TorBox en su respuesta, o null si no da ninguno. */
    fun errorTb(j: JSONObject): String? =
        leerCuentaTxt(j, "detail").ifEmpty { leerCuentaTxt(j, "error") }.ifEmpty { null }

    /** ¿Hay algún debrid con clave? */
    fun hayAlguno(): Boolean = conClave().isNotEmpty()

    /**
     * ¿Lo tiene ya en su caché algún debrid con clave? true si alguno, false si ninguno, null si no
     * se sabe. Lo que se pregunta se apunta en Sabidos.debrid.
     */
    suspend fun loTiene(magnet: String): Boolean? {
        val ih = Regex("btih:([0-9a-zA-Z]+)").find(magnet)?.groupValues?.get(1)?.lowercase()
        val dichos = conClave().map { (servicio, clave) ->
            ih?.let { sabidoDebrid(servicio, it) } ?: comprobar.withPermit { debridAvailabilityCheck(servicio, magnet, clave) }
                ?.also { tiene -> if (ih != null) desbloquearTorrentApuntar(true, ih, servicio, tiene) }
        }
        return ReglasDisponibles.juntar(dichos)
    }

    /** Al arrancar, mira las cuentas de las claves puestas y de las que llevan las direcciones de los addons. */
    suspend fun mirarAlArrancar(urls: List<String>) {
        val todas = (conClave() + urls.flatMap { ReglasMalo.clavesDeLaDireccion(it) }).distinct()
        for ((servicio, clave) in todas) avisarSiToca(servicio, cuentaCon(servicio, clave))
    }

    /** La cuenta según lo que contesta el servicio ([ahora] en segundos). */
    internal fun leerCuenta(s: String, code: Int, b: JSONObject, ahora: Long): ReglasMalo.CuentaDebrid? = when (s) {
        "realdebrid" -> ReglasMalo.cuentaDebrid(code, b.has("type"), leerCuentaTxt(b, "type") == "premium",
            ReglasMalo.segundosDeFecha(leerCuentaTxt(b, "expiration")), leerCuentaTxt(b, "error"), ahora)
        "alldebrid" -> {
            val u = b.optJSONObject("data")?.optJSONObject("user")
            ReglasMalo.cuentaDebrid(code, u != null, u?.optBoolean("isPremium") == true,
                u?.optLong("premiumUntil"), errorAd(b), ahora)
        }
        "premiumize" -> {
            val hasta = b.optLong("premium_until")
            ReglasMalo.cuentaDebrid(code, leerCuentaTxt(b, "status") == "success", hasta > ahora, hasta,
                leerCuentaTxt(b, "message"), ahora)
        }
        "debridlink" -> {
            val v = b.optJSONObject("value")
            val queda = v?.optLong("premiumLeft") ?: 0L
            ReglasMalo.cuentaDebrid(code, b.optBoolean("success") && v != null, queda > 0,
                if (queda > 0) ahora + queda else null, leerCuentaTxt(b, "error"), ahora)
        }
        else -> {
            val d = b.optJSONObject("data")
            ReglasMalo.cuentaDebrid(code, b.optBoolean("success") && d != null, (d?.optInt("plan") ?: 0) > 0,
                ReglasMalo.segundosDeFecha(d?.let { leerCuentaTxt(it, "premium_expires_at") }), errorTb(b), ahora)
        }
    }

    /** Prueba los debrid con clave uno tras otro y devuelve el primer enlace que den. */
    suspend fun desbloquear(magnet: String): Desbloqueado {
        val cuentas = conClave()
        if (cuentas.isEmpty()) throw FalloDebrid(
            "Para ver estos enlaces hace falta un debrid: pon su clave en Ajustes → Cuenta → Conexiones.")
        val context = cuentas.joinToString(",") { it.first }
        // The key includes the services with a key, in order, so changing which debrids are set up
        // misses old entries.
        val id = "$magnet|$context"
        synchronized(desbloqueados) {
            desbloqueados[id]?.let { (res, t) ->
                if (System.currentTimeMillis() - t < DESBLOQUEO_TTL_MS) return res.copy(guardado = true)
            }
        }
        val fallos = java.util.ArrayList<String>()
        for ((servicio, key) in cuentas) {
            val res = try {
                when (servicio) {
                    "realdebrid" -> rdDesbloquear(magnet, key)
                    "premiumize" -> pmDesbloquear(magnet, key)
                    "alldebrid" -> adDesbloquear(magnet, key)
                    "debridlink" -> dlDesbloquear(magnet, key)
                    else -> tbDesbloquear(magnet, key)
                }
            } catch (e: FalloDebrid) {
                fallos += "${NOMBRES[servicio]}: ${e.message}"
                continue
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fallos += "${NOMBRES[servicio]}: ${e.javaClass.simpleName}"
                continue
            }
            if (res != null) {
                synchronized(desbloqueados) {
                    desbloqueados[id] = res to System.currentTimeMillis()
                    // LinkedHashMap keeps insertion order, so this evicts the oldest entries down
                    // to 200. Overwriting an existing key does not move it to the back.
                    while (desbloqueados.size > 200) desbloqueados.remove(desbloqueados.keys.first())
                }
                return res
            }
            fallos += "${NOMBRES[servicio]}: no dio el enlace"
        }
        throw FalloDebrid(fallos.joinToString(" · "))
    }

    /**
     * Desbloquea un torrent probando, uno tras otro, cada debrid que tenga clave, y devuelve lo que dé
     * el primero que lo consiga. [indice] es el archivo ya elegido.
     *
     * [soloCache]: solo releases ya descargadas; se salta el debrid del que ya se sabe que no lo tiene
     * en su caché. Si ninguno lo da, lanza [FalloDebrid] con el fallo de cada uno.
     */
    suspend fun desbloquearTorrent(magnet: String, indice: Int?, titulo: String?, soloCache: Boolean): Desbloqueado {
        // The order of these accounts sets which debrid is tried first.
        val cuentas = conClave()
        if (cuentas.isEmpty()) throw FalloDebrid(
            "Para ver torrents hace falta un debrid: pon su clave en Ajustes → Cuenta → Conexiones."
        )
        // El hash del magnet sirve para apuntar qué debrid tiene o no esta release en su caché.
        val hash = Regex("btih:([0-9a-zA-Z]+)").find(magnet)?.groupValues?.get(1)?.lowercase()
        val errores = mutableListOf<String>()
        for ((servicio, clave) in cuentas) {
            // Only an explicit false skips the service; any other answer still queries it.
            if (soloCache && sabidoDebrid(servicio, hash) == false) {
                // Ya se sabe que este debrid no lo tiene en caché: no se le vuelve a preguntar.
                errores.add("${NOMBRES[servicio]}: no lo tiene en su caché (ya se sabía)")
                continue
            }
            try {
                val resultado = when (servicio) {
                    "realdebrid" -> rdTorrent(magnet, clave, indice, titulo.orEmpty(), soloCache)
                    "alldebrid" -> adTorrent(magnet, clave, indice, titulo.orEmpty())
                    "premiumize" -> pmTorrent(magnet, clave, indice, titulo.orEmpty())
                    "debridlink" -> dlTorrent(magnet, clave, indice, titulo.orEmpty())
                    else -> tbTorrent(magnet, clave, indice, titulo, soloCache)
                }
                if (resultado != null) {
                    desbloquearTorrentApuntar(soloCache, hash, servicio, true)
                    Log.i("PlayerStream", "Torrent: por el debrid (${NOMBRES[servicio]})")
                    return resultado
                }
                errores.add("${NOMBRES[servicio]}: no dio el enlace")
            } catch (e: CancellationException) {
                throw e
            } catch (e: FalloDebrid) {
                // Se apunta que este debrid no lo tiene en caché.
                if (e.message == "no lo tiene en su caché")
                    // Only this exact message marks the debrid as lacking the release; other
                    // failures are not recorded.
                    desbloquearTorrentApuntar(soloCache, hash, servicio, false)
                errores.add("${NOMBRES[servicio]}: ${e.message}")
            } catch (e: Exception) {
                // Only the exception's class name is kept; its message is dropped.
                errores.add("${NOMBRES[servicio]}: ${e.javaClass.simpleName}")
            }
        }
        // Every debrid failed, e.g. "Real-Debrid: no dio el enlace · TorBox: IOException".
        throw FalloDebrid(errores.joinToString(" · "))
    }
}
