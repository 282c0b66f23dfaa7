package com.zaldetec.nativa.addons

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import org.json.JSONObject

/**
 * Reglas para decidir si el fallo de un enlace cuenta para marcarlo como malo,
 * o si el error es de la red o de la cuenta de debrid del usuario.
 */
object ReglasMalo {

    private const val DIA = 86400L

    /** Qué puede concluirse sobre un enlace con solo mirar el error. */
    enum class Marca {
        /** No se cuenta. */
        NADA,

        SOLO_AQUI,

        /** Sí se cuenta: el enlace ha fallado de verdad. */
        CUENTA,

        /** El error habla de la cuenta de debrid del usuario, no del enlace. */
        DEBRID,
    }

    private val IGNORA_MAYUS = RegexOption.IGNORE_CASE

    /** Errores de la conexión, propia o del servidor, y no del enlace. */
    private val DE_PASO = Regex(
        "cancel|dropped|timed? ?out|timeout|flood|connection|conexi[oó]n|network|socket|reset|" +
            "broken pipe|\\beof\\b|unexpected end of stream|unreachable|interrupt|" +
            "sin red|no hay red|sin sesi[oó]n|no hay sesi[oó]n|auth_key|" +
            "unable to resolve host|no address associated|failed to connect|software caused|" +
            "disconnect|tiempo (de espera )?agotado|no contesta|m[aá]s despacio|" +
            "a[uú]n lo est[aá] preparando|too many requests|service unavailable|" +
            "bad gateway|gateway time|\\bhttp 429\\b|\\bhttp 50[234]\\b",
        IGNORA_MAYUS,
    )

    /** El servidor contestó, pero dijo que ahora no puede servir. */
    private val SIN_SERVER = Regex(
        "no est[aá] conectado|no se puede llegar|no se llega|no contesta|cortado la conexi[oó]n|" +
            "no da ahora|est[aá] al m[aá]ximo|prueba dentro de un rato",
        IGNORA_MAYUS,
    )

    /** Errores que hablan de la cuenta de debrid del usuario. */
    private val DE_CUENTA_DEBRID = Regex(
        "auth_bad_apikey|auth_missing_apikey|auth_blocked|auth_user_banned|must_be_premium|" +
            "free_trial_limit|no_server(?!s)|apikey is invalid|apikey was not sent|invalid api ?key|" +
            "must be premium|account is banned|free trial limit|geo-blocked|ip-blocked|" +
            "servers? are not allowed|bad_token|badtoken|permission_denied|account_locked|accountlocked|" +
            "account_not_activated|hoster_not_free|notfreehost|ip_not_allowed|servernotallowed|" +
            "traffic_exhausted|fair_usage|expired_token|invalid_token|unauthorized_client|" +
            "not logged in|premium (users? |members? )?only|needs? (a )?premium|not (a )?premium|" +
            "premium (account |membership )?(is )?required|maxdata|maxlink|" +
            "no_auth|auth_error|plan_restricted_feature|monthly_limit|cooldown_limit|" +
            "active_limit",
        IGNORA_MAYUS,
    )

    /** Nombre del vídeo de error que sirve un debrid cuando falla la cuenta. */
    private val VIDEO_DE_CUENTA = Regex(
        "^(failed_access|blocked_access|limits_exceeded|invalid_credentials|invalid_token|need_premium|" +
            "alldebrid_api_blocked|ip_not_allowed|exceed_remote_traffic_limit|daily_download_limit|" +
            "configure_debrid|account_invalid|active_limit|auth_bad_apikey|auth_blocked|auth_error|" +
            "auth_missing_apikey|auth_user_banned|badtoken|bad_token|cooldown_limit|expired_token|" +
            "forbidden|free_trial_limit_reached|invalid_account_or_password|locked|" +
            "magnet_must_be_premium|monthly_limit|must_be_premium|no_auth|no_server|payment_required|" +
            "plan_restricted_feature|store_limit_exceeded|unauthenticated|unauthorized|" +
            "unauthorized_client)(_v\\d+)?\\.mp4\$",
        IGNORA_MAYUS,
    )

    /** Vídeo que no es un enlace que funcione, pero tampoco culpa de uno malo. */
    private val VIDEO_DE_PASO = Regex(
        "^(downloading|torrent_downloading|media_not_cached_yet|debrid_service_down_error|" +
            "too_many_requests|network_error|bad_gateway|service_unavailable|maintenance|" +
            "store_server_down|no_servers_available_error)(_v\\d+)?\\.mp4\$",
        IGNORA_MAYUS,
    )

    /** Host de cada debrid, para saber qué debrid sirve un enlace. */
    private val HOST_DEBRID = listOf(
        "realdebrid" to Regex("^https?://([^/]+\\.)?(real-debrid\\.com|rdeb\\.io)(/|:|\$)", IGNORA_MAYUS),
        "alldebrid" to Regex("^https?://([^/]+\\.)?(alldebrid\\.com|debrid\\.it)(/|:|\$)", IGNORA_MAYUS),
        "premiumize" to Regex("^https?://([^/]+\\.)?premiumize\\.me(/|:|\$)", IGNORA_MAYUS),
        "torbox" to Regex("^https?://([^/]+\\.)?(torbox\\.app|tb-cdn\\.st)(/|:|\$)", IGNORA_MAYUS),
        "debridlink" to Regex("^https?://([^/]+\\.)?debrid-link\\.(fr|com)(/|:|\$)", IGNORA_MAYUS),
        "offcloud" to Regex("^https?://([^/]+\\.)?offcloud\\.com(/|:|\$)", IGNORA_MAYUS),
    )

    /** El debrid nombrado en una ruta `/resolve/<debrid>/`. */
    private val RESOLVE = Regex("/resolve/(realdebrid|alldebrid|premiumize|torbox|debridlink|offcloud)/", IGNORA_MAYUS)

    private val ETIQUETA = Regex("")

    private val DE_ETIQUETA = mapOf(
        "" to "realdebrid",
        "" to "alldebrid",
        "" to "premiumize",
        "" to "torbox",
        "" to "debridlink",
        "" to "offcloud",
    )

    /** Una clave de debrid mala, no un tema de plan. */
    private val CLAVE_MALA = Regex(
        "auth_bad_apikey|auth_missing_apikey|auth_user_banned|apikey is invalid|invalid api ?key|" +
            "bad_token|badtoken|bad token|account_locked|accountlocked|account_not_activated|" +
            "permission_denied|expired_token|invalid_token|unauthorized_client|not logged in|" +
            "no_auth|auth_error|account is banned",
        IGNORA_MAYUS,
    )

    private val FECHA = Regex("")

    /** Los debrids que maneja esta app. */
    private val DEBRIDS_DE_LA_APP = setOf("alldebrid", "realdebrid", "premiumize", "debridlink", "torbox")

    // El debrid con su clave, de una ruta `/resolve/<debrid>/<clave>/`.
    private val RESOLVE_CLAVE = Regex("/resolve/(realdebrid|alldebrid|premiumize|torbox|debridlink)/([^/?#]+)/", IGNORA_MAYUS)
    private val OPCION_CLAVE = Regex("^(realdebrid|alldebrid|premiumize|torbox|debridlink)=(.+)\$", IGNORA_MAYUS)

    private val BASE64 = Regex("")

    /** La cuenta de debrid del usuario y, si se sabe, cuándo caduca. */
    data class CuentaDebrid(
        val estado: EstadoDebrid,
        val hasta: Long? = null,
    )

    enum class EstadoDebrid {
        BIEN,

        CADUCADO,

        /** La clave no vale. */
        CLAVE_MALA,
    }

    /** Aviso para el usuario si su cuenta de debrid ha caducado o caduca en pocos días. */
    fun avisoDeCuenta(nombre: String, debrid: CuentaDebrid?, ahora: Long): String? {
        if (debrid == null) return null
        if (caducada(debrid)) {
            return "" + nombre +
                " ha caducado o su clave ya no vale. Renuévalo en su web; mientras, sus enlaces no se marcan como erróneos."
        }
        val hasta = debrid.hasta
        if (hasta != null) {
            val queda = hasta - ahora
            // Solo se avisa dentro de los tres últimos días.
            if (queda > 0L && queda <= 3 * DIA) {
                val dias = (queda + DIA - 1) / DIA
                if (dias <= 1L) {
                    return "" + nombre +
                        " caduca en menos de un día. Renuévalo en su web para no quedarte sin sus enlaces."
                }
                return "" + nombre + " caduca en " + dias +
                    " días. Renuévalo en su web para no quedarte sin sus enlaces."
            }
        }
        return null
    }

    fun avisoDelAddon(nombre: String): String =
        "El debrid de " + nombre +
            " no deja abrir sus enlaces (¿ha caducado o su clave ya no vale?). Revísalo; mientras, sus enlaces no se marcan como erróneos."

    fun caducada(debrid: CuentaDebrid?): Boolean =
        debrid != null && debrid.estado != EstadoDebrid.BIEN

    /** Las claves de debrid que viajan dentro de la dirección de un addon. */
    fun clavesDeLaDireccion(direccion: String?): List<Pair<String, String>> {
        val d = direccion.orEmpty()
        if (!d.startsWith("http")) return emptyList()
        val halladas = mutableListOf<Pair<String, String>>()

        RESOLVE_CLAVE.findAll(d).forEach { m ->
            halladas += m.groupValues[1].lowercase() to deUrl(m.groupValues[2])
        }

        d.substringAfter("://", d).substringAfter('/', "")
            .substringBefore('?').substringBefore('#')
            .split(*charArrayOf())
            .forEach { seg ->
                deUrl(seg).split(*charArrayOf()).forEach { op ->
                    OPCION_CLAVE.matchEntire(op.trim())?.let {
                        halladas += it.groupValues[1].lowercase() to it.groupValues[2].trim()
                    }
                }
                // Un segmento en base64 puede ser una configuración JSON con claves.
                if (BASE64.matches(seg)) halladas += clavesDeComet(seg)
            }

        // Solo debrids de la app, con claves de al menos 8 caracteres y sin espacios.
        return halladas
            .filter { it.first in DEBRIDS_DE_LA_APP && it.second.length >= 8 && !it.second.any(Char::isWhitespace) }
            .distinct()
    }

    /** Estado de la cuenta de debrid según lo que respondió su servicio. */
    fun cuentaDebrid(
        status: Int,
        respondio: Boolean,
        premium: Boolean,
        hasta: Long?,
        mensaje: String?,
        ahora: Long,
    ): CuentaDebrid? {
        if (respondio && premium && (hasta == null || hasta <= 0L || hasta > ahora)) {
            return CuentaDebrid(EstadoDebrid.BIEN, if (hasta == null || hasta <= 0L) null else hasta)
        }
        if (respondio) {
            return CuentaDebrid(EstadoDebrid.CADUCADO, if (hasta == null || hasta <= 0L) null else hasta)
        }
        if (status != 401 && !CLAVE_MALA.containsMatchIn(mensaje.orEmpty())) {
            return null
        }
        return CuentaDebrid(EstadoDebrid.CLAVE_MALA)
    }

    /**
     * Base64 con o sin padding (también base64url). Devuelve null si no es
     * base64 válido o no es texto UTF-8.
     */
    fun deBase64(s: String): String? {
        val norm = s.trimEnd('=').replace('-', '+').replace('_', '/')
        if (norm.isEmpty() || norm.length % 4 == 1) return null
        val alfabeto = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        val salida = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in norm) {
            val n = alfabeto.indexOf(c)
            if (n < 0) return null
            buffer = (buffer shl 6) or n
            val siguiente = bits + 6
            if (siguiente >= 8) {
                bits -= 2
                salida.write((buffer shr bits) and 0xff)
            } else {
                bits = siguiente
            }
        }
        return try {
            StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(salida.toByteArray()))
                .toString()
        } catch (_: Exception) {
            null
        }
    }

    /** Las claves de una configuración JSON en base64, o ninguna. */
    private fun clavesDeComet(config: String): List<Pair<String, String>> {
        val json = deBase64(config)?.trimStart()?.takeIf { it.startsWith("{") } ?: return emptyList()
        return try {
            val o = JSONObject(json)
            val quiere = mutableListOf<Pair<String, String>>()
            o.optJSONArray("debridServices")?.let { lista ->
                for (i in 0 until lista.length()) {
                    val s = lista.optJSONObject(i) ?: continue
                    quiere += s.optString("service").lowercase() to s.optString("apiKey")
                }
            }
            // El formato de una sola cuenta.
            if (o.has("debridApiKey")) {
                quiere += o.optString("debridService").lowercase() to o.optString("debridApiKey")
            }
            quiere
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun deUrl(s: String): String = try {
        URLDecoder.decode(s.replace("+", ""), "UTF-8")
    } catch (_: Exception) {
        s
    }

    /** Convierte una fecha en segundos desde 1970, o null si no se reconoce. */
    fun segundosDeFecha(fecha: String?): Long? {
        val m = FECHA.matchEntire(fecha.orEmpty().trim()) ?: return null
        val (a, me, d, h, mi, s, offset) = m.destructured
        val y = a.toLong() - (if (me.toInt() <= 2) 1 else 0)
        val era = Math.floorDiv(y, 400L)
        val yoe = y - era * 400
        val doy = (153 * ((me.toLong() + 9) % 12) + 2) / 5 + d.toLong() - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val dias = era * 146097 + doe - 719468
        var segundos = dias * 86400 + h.toLong() * 3600 + mi.toLong() * 60 + s.toLong()
        if (offset.isNotEmpty() && offset != "") {
            val signo = if (offset[0] != '+') -1 else 1
            val partes = offset.drop(1).replace(":", "")
            segundos -= signo * (partes.take(2).toLong() * 3600 + partes.drop(2).toLong() * 60)
        }
        return segundos
    }

    /** Ha pasado un día (o más) desde el último aviso. */
    fun tocaAvisar(ultimo: Long?, ahora: Long): Boolean =
        ultimo == null || ahora - ultimo >= DIA

    /**
     * Resultado de probar un enlace: true si sirve, false si no, null si el
     * servidor estaba saturado o caído y no se ha podido verificar.
     */
    fun dePrueba(status: Int, contentType: String?, contentLength: Long, maximo: Long): Boolean? = when (status) {
        200, 206 -> when {
            // HTML: el servidor contestó con una página, no con un vídeo.
            contentType?.startsWith("text/html") == true -> false
            contentLength != 0L && contentLength < maximo -> false
            else -> true
        }
        429, 502, 503, 504 -> null
        else -> false
    }

    /** El debrid del enlace, por su host, su ruta o su etiqueta. */
    fun debridDelEnlace(direccion: String?, etiqueta: String): String? {
        val d = direccion.orEmpty()
        HOST_DEBRID.firstOrNull { it.second.containsMatchIn(d) }?.let { return it.first }
        RESOLVE.find(d)?.let { return it.groupValues[1].lowercase() }
        val m = ETIQUETA.find(etiqueta)
        if (m != null) {
            DE_ETIQUETA[m.groupValues[1].ifEmpty { m.groupValues[3] }]?.let { return it }
        } else if (!etiqueta.contains("")) {
            return null
        }
        return ""
    }

    fun errorDeCuentaDebrid(error: String?): Boolean =
        error.orEmpty().contains(DE_CUENTA_DEBRID)

    /** ¿Es un fallo de red? Se miran hasta 8 niveles de causas. */
    fun esDeRed(e: Throwable?): Boolean {
        var acc: Throwable? = e
        var salto = 0
        while (acc != null && salto++ < 8) {
            if (acc is SocketTimeoutException || acc is ConnectException ||
                acc is UnknownHostException || acc is NoRouteToHostException ||
                acc is SocketException || acc is EOFException || acc is InterruptedIOException ||
                acc is SSLException || acc is TimeoutCancellationException
            ) return true
            acc = acc.cause.takeIf { it !== acc }
        }
        return false
    }

    fun marca(
        error: Boolean,
        mensaje: String?,
        noCuenta: Boolean,
        soloAqui: Boolean,
        delServidor: Boolean = false,
        dePaso: Boolean = false,
        tiraDeAddon: Boolean = false,
        claveDebridInvalida: Boolean = false,
    ): Marca {
        if (noCuenta) return Marca.NADA
        if (!dePaso && !DE_PASO.containsMatchIn(mensaje.orEmpty())) {
            if (delServidor && SIN_SERVER.containsMatchIn(mensaje.orEmpty())) return Marca.NADA
            if (tiraDeAddon && (claveDebridInvalida || errorDeCuentaDebrid(mensaje))) return Marca.DEBRID
            if (soloAqui) return Marca.SOLO_AQUI
            return Marca.CUENTA
        }
        return Marca.NADA
    }

    fun marcaPocosMb(
        noCuenta: Boolean,
        soloAqui: Boolean,
        tiraDeAddon: Boolean = false,
        claveDebridInvalida: Boolean = false,
        mensaje: String? = null,
    ): Marca {
        if (noCuenta) return Marca.NADA
        return when (videoDeError(mensaje)) {
            VideoDeError.PASO -> Marca.NADA
            VideoDeError.CUENTA -> Marca.DEBRID
            null -> when {
                tiraDeAddon && claveDebridInvalida -> Marca.DEBRID
                soloAqui -> Marca.SOLO_AQUI
                else -> Marca.CUENTA
            }
        }
    }

    /** Si el nombre del vídeo es uno de los vídeos de error que sirven los debrids. */
    fun videoDeError(nombre: String?): VideoDeError? {
        val nombre = nombre.orEmpty()
            .substringBefore('?').substringBefore('#')
            .trimEnd('/').substringAfterLast('/')
        return when {
            VIDEO_DE_CUENTA.matches(nombre) -> VideoDeError.CUENTA
            VIDEO_DE_PASO.matches(nombre) -> VideoDeError.PASO
            else -> null
        }
    }

    enum class VideoDeError { CUENTA, PASO }
}
