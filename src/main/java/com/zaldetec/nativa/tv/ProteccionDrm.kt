package com.zaldetec.nativa.tv

import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

object ProteccionDrm {
    /* ── Conversiones básicas ───────────────────────────────────────────── */

    /** Normaliza un KID/clave. Acepta hex de 32 caracteres (con o sin
     * guiones) o base64 (estándar o url-safe) de 16 bytes. Devuelve null
     * si no se puede interpretar. */
    fun aHex(raw: String): String? {
        val s = raw.trim().replace("-", "")
        if (s.length == 32 && s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            return s.lowercase()
        }
        return try {
            val limpio = raw.trim().replace('-', '+').replace('_', '/')
            val fill = (4 - limpio.length % 4) % 4
            val bytes = Base64.getDecoder().decode(limpio + "=".repeat(fill))
            if (bytes.size == 16) bytes.joinToString("") { "".format(it) } else null
        } catch (e: Exception) {
            null
        }
    }

    /** Tipo de protección reconocido o null. */
    fun tipo(raw: String): String? = when {
        raw.contains("widevine", ignoreCase = true) ||
            raw.equals("", ignoreCase = true) -> "widevine"
        raw.contains("clearkey", ignoreCase = true) -> "clearkey"
        else -> null
    }

    private fun dec(s: String): String = try {
        URLDecoder.decode(s.replace("+", ""), "UTF-8")
    } catch (e: Exception) {
        s
    }

    /** Cabeceras en pares `Nombre=Valor`, url-decodificados. El nombre se
     * normaliza con LeerM3u.nombreCabecera y el valor se recorta. */
    fun cabeceras(raw: String): Map<String, String> {
        val mapa = LinkedHashMap<String, String>()
        raw.split(*charArrayOf()).forEach { par ->
            if (!par.contains('=')) return@forEach
            val k = dec(par.substringBefore('=')).trim()
            val v = dec(par.substringAfter('=', par)).trim()
            if (k.isNotEmpty()) mapa[LeerM3u.nombreCabecera(k)] = v
        }
        return mapa
    }

    /** Parte la clave de ClearKey en pares KID→clave:
     * - `kid:clave` separados por `,`, `;` o espacio (cada lado acepta
     *   hex o base64), o
     * - un JSON con una lista "keys" de objetos KID/clave, o con los
     *   pares KID→clave en el objeto raíz.
     * Devuelve {KID → clave} normalizados con aHex. */
    fun claves(raw: String): Map<String, String> {
        val txt = raw.trim()
        val mapa = LinkedHashMap<String, String>()
        if (txt.startsWith("{")) {
            val root = try {
                LectorJson(StringReader(txt)).valor()
            } catch (e: Exception) {
                null
            }
            val m = root as? Map<*, *> ?: return mapa
            (m["keys"] as? List<*>)?.forEach { item ->
                val obj = item as? Map<*, *> ?: return@forEach
                val kid = aHex(obj[""]?.toString().orEmpty())
                val k = aHex(obj[""]?.toString().orEmpty())
                if (kid != null && k != null) mapa[kid] = k
            }
            // Forma `{"KID": "CLAVE", ...}`.
            m.forEach { (kk, vv) ->
                if (kk != "keys" && kk != "type") {
                    val kid = aHex(kk.toString())
                    val k = aHex(vv.toString())
                    if (kid != null && k != null) mapa[kid] = k
                }
            }
        } else {
            txt.split(',', ';', ' ')
                .map { it.trim() }
                .filter { it.contains(':') }
                .forEach {
                    val kid = aHex(it.substringBefore(':'))
                    val k = aHex(it.substringAfter(':'))
                    if (kid != null && k != null) mapa[kid] = k
                }
        }
        return mapa
    }

    /* ── Partir la referencia de una licencia M3U8 ──────────────────────── */

    /** Parte el contenido de la licencia en URL, cabeceras, plantilla del
     * cuerpo y expresión de la respuesta. */
    fun partirLicencia(esquema: String, contenido: String): Drm {
        val an = contenido.split(*charArrayOf())
        val url = an[0].trim()
        val cab = cabeceras(an.getOrElse(1) { "" })
        val cuerpo = an.getOrElse(2) { "" }.trim()
        val resp = an.getOrElse(3) { "" }.trim()
        return Drm(esquema, url, cab, cuerpo, resp)
    }

    /* ── Resoluciones desde las fuentes ─────────────────────────────────── */

    /** Línea M3U8 ya partida: tipo, URL de licencia o claves, y cabeceras. */
    fun deLegado(raw: String): Drm? {
        val p = raw.split(*charArrayOf())
        val tipo = tipo(p[0]) ?: return null
        val dato = p.getOrElse(1) { "" }.trim()
        if (tipo == "clearkey") {
            val mapa = claves(dato)
            if (mapa.isNotEmpty()) return Drm("clearkey", claves = mapa)
            // Sin pares: se interpreta como URL de licencia ClearKey.
            if (dato.startsWith("http", ignoreCase = true)) {
                return Drm("clearkey", licencia = dato, cabeceras = cabeceras(p.getOrElse(2) { "" }))
            }
            return null
        }
        if (dato.startsWith("http", ignoreCase = true)) {
            return Drm("widevine", licencia = dato, cabeceras = cabeceras(p.getOrElse(2) { "" }))
        }
        return null
    }

    /** Resuelve el DRM desde un mapa de campos: JSON Kodi, línea legada o
     * tipo y clave. */
    fun deLista(m: Map<String, String>): Drm? {
        m[""]?.let { deJsonKodi(it)?.let { d -> return d } }
        m["legado"]?.let { deLegado(it)?.let { d -> return d } }

        var tipo = tipo(m["tipo"].orEmpty())
        val clave = m["clave"].orEmpty()
        if (tipo == null) {
            // Si hay claves parseables se asume ClearKey.
            if (claves(clave).isEmpty()) return null
            tipo = "clearkey"
        }
        if (tipo == "clearkey") {
            val mapa = claves(clave)
            if (mapa.isNotEmpty()) return Drm("clearkey", claves = mapa)
            if (clave.startsWith("http", ignoreCase = true)) {
                return partirLicencia("clearkey", clave)
            }
            return null
        }
        if (clave.startsWith("http", ignoreCase = true)) {
            return partirLicencia("widevine", clave)
        }
        return null
    }

    /** JSON Kodi: {esquema: {"license": {"server_url", "req_headers",
     * "req_data"}}} o la forma ClearKey con "keyids" {kid: clave}. */
    fun deJsonKodi(raw: String): Drm? {
        val root = try {
            LectorJson(StringReader(raw)).valor()
        } catch (e: Exception) {
            null
        }
        val m = root as? Map<*, *> ?: return null
        m.forEach { (kKey, v) ->
            val tipo = tipo("$kKey") ?: return@forEach
            val bloque = (v as? Map<*, *>)?.get("license") as? Map<*, *> ?: return@forEach
            if (tipo == "clearkey") {
                val kids = bloque["keyids"] as? Map<*, *>
                val mapa = kids
                    ?.mapNotNull { (kid, k) -> aHex("$kid")?.let { a -> aHex("$k")?.let { b -> a to b } } }
                    ?.toMap().orEmpty()
                if (mapa.isNotEmpty()) return Drm("clearkey", claves = mapa)
            }
            val url = bloque["server_url"]?.toString()
            if (url != null) {
                return Drm(
                    tipo = tipo,
                    licencia = url,
                    cabeceras = bloque["req_headers"]?.toString()?.let { cabeceras(it) } ?: emptyMap(),
                    cuerpo = bloque["req_data"]?.toString().orEmpty(),
                    respuesta = "",
                )
            }
        }
        return null
    }

    /** Mapa de un complemento: tipo, cabeceras, claves o URL de licencia. */
    fun deAddon(raw: Map<*, *>?): Drm? {
        if (raw == null) return null
        val tipo = tipo(raw["tipo"]?.toString() ?: raw["type"]?.toString().orEmpty()) ?: return null
        val cab = (raw["cabeceras"] as? Map<*, *> ?: raw["headers"] as? Map<*, *>)
            ?.entries?.associate { "${it.key}" to "${it.value}" }
            .orEmpty()
        if (tipo == "clearkey") {
            val mapa = (raw["claves"] as? Map<*, *> ?: raw["keys"] as? Map<*, *>)
                ?.mapNotNull { (kid, k) -> aHex("$kid")?.let { a -> aHex("$k")?.let { b -> a to b } } }
                ?.toMap().orEmpty()
            if (mapa.isNotEmpty()) return Drm("clearkey", claves = mapa)
        }
        val url = (raw["licencia"] ?: raw["license"])?.toString().orEmpty()
        if (url.startsWith("http", ignoreCase = true)) {
            return Drm(tipo, licencia = url, cabeceras = cab)
        }
        return null
    }

    /* ── Sustituciones dependientes de la licencia ──────────────────────── */

    /** Recompone el cuerpo POST sustituyendo los marcadores de la plantilla
     * por el challenge en binario, en base64 y en base64 url-codificado. */
    @Throws(UnsupportedEncodingException::class)
    fun cuerpo(plantilla: String, challenge: ByteArray): ByteArray {
        val p = plantilla.trim()
        if (p.isEmpty() || p == "") return challenge
        val b64 = Base64.getEncoder().encodeToString(challenge)
        val txt = p
            .replace("", challenge.toString(Charsets.ISO_8859_1))
            .replace("", b64)
            .replace("", URLEncoder.encode(b64, "UTF-8"))
        return txt.toByteArray(Charsets.ISO_8859_1)
    }

    /** Extrae la licencia del cuerpo de la respuesta: tal cual, decodificada
     * de base64, o tomada de un campo JSON por ruta (en texto o base64). */
    fun respuesta(expresion: String, cuerpo: ByteArray): ByteArray {
        val expr = expresion.trim()
        if (expr.isEmpty()) return cuerpo
        if (expr == "") return Base64.getDecoder().decode(String(cuerpo, Charsets.UTF_8).trim())
        if (expr.startsWith("")) {
            val base64 = expr.startsWith("")
            val ruta = expr.removePrefix("").removePrefix("")
            var nodo: Any? = try {
                LectorJson(StringReader(String(cuerpo, Charsets.UTF_8))).valor()
            } catch (e: Exception) {
                null
            }
            ruta.split(*charArrayOf()).filter { it.isNotEmpty() }.forEach { seg ->
                nodo = (nodo as? Map<*, *>)?.get(seg)
            }
            val texto = nodo?.toString() ?: return cuerpo
            return if (base64) Base64.getDecoder().decode(texto) else texto.toByteArray(Charsets.UTF_8)
        }
        return cuerpo
    }
}
