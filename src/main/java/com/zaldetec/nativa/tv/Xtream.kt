package com.zaldetec.nativa.tv

import java.io.Reader
import java.net.URLEncoder
import java.util.Base64

/**
 * Xtream Codes: la API de paneles IPTV y sus URLs de reproducción de canal
 * en vivo.
 */
object Xtream {

    private fun cod(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Decodifica base64 "best effort".
     *  Devuelve el texto decodificado o la entrada intacta si no es base64 válido
     *  o si el resultado trae caracteres de control o de reemplazo. */
    fun base64(s: String): String {
        if (s.isEmpty()) return s
        return runCatching {
            // The decoder throws on whitespace or non-base64 characters, so runCatching then falls
            // back to the input unchanged.
            val decoded = String(Base64.getDecoder().decode(s.trim()), Charsets.UTF_8)
            // Plain text that is also valid base64 decodes to garbage. Rejecting any replacement
            // character or control character other than newline, carriage return or tab returns
            // the original text instead.
            if (decoded.any { it == '\uFFFD' || (it.code < 0x20 && it != '\n' && it != '\r' && it != '\t') })
                s else decoded
        }.getOrDefault(s)
    }

    private fun decodificar(s: String): String =
        try { java.net.URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

    /** Codifica un segmento de RUTA con %20 para espacios.
     *  Se usa en las URLs de reproducción (/live/usuario/clave/id.ext), NO en los
     *  query params (donde `+` significa espacio y `cod` sí lo deja). */
    private fun enRuta(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Dirección de la API Xtream. `suffix` añade params (por ej. "&stream_id=8"). */
    fun api(host: String, user: String, password: String, action: String? = null, suffix: String = ""): String {
        val u = cod(user); val p = cod(password)
        // The action is inserted unencoded, and any suffix must start with "&".
        val a = if (action != null) "&action=$action" else ""
        return "$host/player_api.php?username=$u&password=$p$a$suffix"
    }

    /** Normaliza lo que el usuario escribe en "servidor" (host, get.php o api) a
     *  (host base, user, pass): quita la ruta del API
     *  (sea player_api.php, get.php, xmltv.php o panel_api.php), saca username y
     *  password del query, y deja `http://host[:puerto]`. */
    fun servidor(s: String): Triple<String, String?, String?> {
        var t = s.trim()
        if (t.isEmpty()) return Triple("", null, null)
        // Input without a scheme is assumed to be plain http.
        if (!t.contains("://")) t = "http://$t"
        val query = t.substringAfter('?', "")
        var rest = t.substringBefore('?').substringBefore('#').trimEnd('/')
        for (suf in listOf("/player_api.php", "/get.php", "/xmltv.php", "/panel_api.php"))
            // Each suffix is tried once, in list order, so at most one API path is normally
            // removed.
            if (rest.endsWith(suf, ignoreCase = true)) rest = rest.dropLast(suf.length)
        val host = rest.trimEnd('/')
        var user: String? = null; var pass: String? = null
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=').lowercase()
            // A pair without '=' gives an empty value and is ignored. A repeated key overwrites
            // the earlier value.
            val value = pair.substringAfter('=', "")
            // Malformed percent escapes fall back to the raw value.
            if (key == "username" && value.isNotEmpty()) user = decodificar(value)
            if (key == "password" && value.isNotEmpty()) pass = decodificar(value)
        }
        return Triple(host, user, pass)
    }

    /** URL de reproducción de un canal en vivo: live/user/pass/id.ext. Los
     *  segmentos de usuario y clave van enRuta'd (%20, nunca `+`). */
    fun canal(host: String, user: String, password: String, streamId: Long, ext: String): String {
        // Any extension other than m3u8 or hls, including an empty one, yields a .ts URL.
        val e = if (ext == "m3u8" || ext == "hls") "m3u8" else "ts"
        // These are path segments, where a `+` is a literal plus. A space must therefore be %20,
        // which is why `cod` is not used here.
        return "$host/live/${enRuta(user)}/${enRuta(password)}/$streamId.$e"
    }

    /** URL del XMLTV completo del panel. */
    fun guia(host: String, user: String, password: String): String =
        "$host/xmltv.php?username=${cod(user)}&password=${cod(password)}"

    /** Parsea la respuesta del GUÍA DE UN SOLO CANAL (`action=get_short_epg`):
     *  `{"epg_listings":[{start_timestamp, stop_timestamp, title, description, id, ...}]}`
     *  Título y descripción pueden venir en base64. Devuelve los programas válidos
     *  ordenados por inicio. Vacío si la respuesta no trae listado. */
    fun leerGuiaCorta(reader: Reader, canalId: String): List<ProgramaGuia> {
        val raiz = LectorJson(reader).valor() as? Map<*, *> ?: return emptyList()
        val lista = raiz["epg_listings"] as? List<*> ?: return emptyList()
        return lista.mapNotNull { obj ->
            val m = obj as? Map<*, *> ?: return@mapNotNull null
            // The numeric timestamp is preferred. Otherwise only the digits of "start" are passed
            // to LeerXmltv.hora, and the entry is dropped if that fails.
            var inicio = LectorJson.entero(m, "start_timestamp") ?: run {
                val s = LectorJson.texto(m, "start")
                LeerXmltv.hora(s.filter { it.isDigit() }) ?: return@mapNotNull null
            }
            var fin = LectorJson.entero(m, "stop_timestamp") ?: LectorJson.entero(m, "end_timestamp")
                ?: run {
                    val s = LectorJson.texto(m, "end")
                    LeerXmltv.hora(s.filter { it.isDigit() }) ?: return@mapNotNull null
                }
            // Entries with zero or negative duration are dropped.
            if (fin <= inicio) return@mapNotNull null
            ProgramaGuia(
                canalId, inicio, fin,
                base64(LectorJson.texto(m, "title")).take(300),
                "",
                base64(LectorJson.texto(m, "description")).take(600)
            )
        }.sortedBy { it.inicio }
    }

    /** Saca categorías: id de categoría -> nombre. */
    fun leerCategorias(reader: Reader): Map<String, String> {
        val r = LinkedHashMap<String, String>()
        LectorJson(reader).cadaUno { obj ->
            val m = obj as? Map<*, *> ?: return@cadaUno
            // Categories without an id are skipped. A repeated id overwrites the name but keeps
            // its first insertion position.
            val id = LectorJson.texto(m, "category_id"); if (id.isEmpty()) return@cadaUno
            r[id] = LectorJson.texto(m, "category_name").trim().take(200)
        }
        return r
    }

    /**
     * Lee el flujo de streams del panel y queda SOLO con vivo/radio;
     * normaliza campos con `.take`. Devuelve cuántos canales se leyeron.
     */
    fun leerCanales(reader: Reader, categorias: Map<String, String>,
                    onCanal: (CanalXtream) -> Unit): Int {
        var n = 0
        LectorJson(reader).cadaUno { obj ->
            val m = obj as? Map<*, *> ?: return@cadaUno
            val id = LectorJson.entero(m, "stream_id") ?: return@cadaUno
            val tipo = LectorJson.texto(m, "stream_type")
            // An entry with no stream_type is kept. Any other type, such as movies or series, is
            // skipped and not counted.
            if (tipo.isNotEmpty() && tipo != "live" && tipo != "created_live" && tipo != "radio_streams")
                return@cadaUno
            val catId = LectorJson.texto(m, "category_id")
            n++
            val nombre = LectorJson.texto(m, "name").trim().take(200)
            onCanal(CanalXtream(
                id = id,
                nombre = nombre.ifEmpty { "Canal $id" },
                categoria = categorias[catId] ?: "",
                logo = LectorJson.texto(m, "stream_icon").trim().take(1000),
                epg = LectorJson.texto(m, "epg_channel_id").trim().take(200),
                numero = LectorJson.entero(m, "num")?.toInt()?.takeIf { it in 0..99999 },
                archivo = (LectorJson.entero(m, "tv_archive") ?: 0L) == 1L,
                diasArchivo = LectorJson.entero(m, "tv_archive_duration")?.toInt()?.takeIf { it in 0..365 }
            ))
        }
        return n
    }

    /**
     * Lee `player_api.php` (sin action) y devuelve la cuenta: si está activa,
     * su estado, cuándo caduca, el tope de conexiones, el mensaje del panel y
     * la zona horaria del servidor.
     */
    fun leerCuenta(reader: Reader): CuentaXtream {
        val raiz = LectorJson(reader).valor() as? Map<*, *>
            ?: return CuentaXtream(false, "", null, null, mensaje = "El servidor no contesta como un Xtream Codes.")
        val ui = raiz["user_info"] as? Map<*, *>
            ?: return CuentaXtream(false, "", null, null, mensaje = "El servidor no contesta como un Xtream Codes.")
        fun txt(k: String) = LectorJson.texto(ui, k)
        val auth = LectorJson.entero(ui, "auth") ?: 0L
        val status = txt("status")
        val si = raiz["server_info"] as? Map<*, *>
        val tz = si?.let { LectorJson.texto(it, "timezone") } ?: ""
        // The account is active only when auth is 1 and the status is either missing or "Active"
        // in any case.
        val activo = auth == 1L && (status.isEmpty() || status.equals("Active", ignoreCase = true))
        return CuentaXtream(
            valida = activo,
            estado = status,
            caduca = LectorJson.entero(ui, "exp_date")?.takeIf { it > 0L },
            conexiones = LectorJson.entero(ui, "max_connections")?.toInt(),
            mensaje = txt("message"),
            zona = tz
        )
    }

}
