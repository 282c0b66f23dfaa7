package com.zaldetec.nativa.tv

import com.zaldetec.nativa.addons.AceStream
import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader
import java.net.URLDecoder

/**
 * Lector de listas M3U / IPTV.
 *
 * Lee como transmisión y entrega un canal a la vez, sin materializar la lista
 * completa. Además de las líneas #EXTINF y las direcciones, recoge cabeceras HTTP
 * (`#EXTHTTP` en JSON, `#KODIPROP`, atributos del canal y las pegadas con `|` a la
 * dirección), datos de DRM y de catch-up.
 *
 * Todo se conserva en `cabeceras` + `drm` del [CanalM3u].
 */
object LeerM3u {

    private val ATRIBUTO = Regex("")

    /** Tope de canales por cuenta. */
    const val TOPE_CANALES = 300_000

    /** Lee la lista entregando cada canal a [onCanal]. Devuelve el resumen. */
    fun leer(
        plano: Reader,
        // cabecera de la lista
        onCabecera: (CabeceraM3u) -> Unit = {},
        onCanal: (CanalM3u) -> Unit,
    ): CuentaM3u {
        val cuenta = CuentaM3u()
        val lineas = if (plano is BufferedReader) plano else plano.buffered(65_536)
        val fuente = LineasConTope(lineas)

        // Estado del canal en curso (lo llenan las líneas previas a la dirección).
        var nombre = ""
        var grupo = ""
        var atributos = mutableMapOf<String, String>()
        val cabeceras = mutableMapOf<String, String>()
        val drm = mutableMapOf<String, String>()

        // Cabecera de la lista: su catch-up sirve de defecto a cada canal.
        var cab = CabeceraM3u(emptyList())

        fun emitir(dir: String) {
            val (limpio, pegadas) = partirKodi(dir)
            // Cabeceras: las de las directivas previas, encima las pegadas con `|`;
            // las de los atributos sólo si faltan.
            val cabecerasCanal = LinkedHashMap<String, String>().apply {
                putAll(cabeceras); putAll(pegadas)
                atributos["tvg-user-agent"]?.let { if (!containsKey("User-Agent")) put("User-Agent", it) }
                atributos["user-agent"]?.let { if (!containsKey("User-Agent")) put("User-Agent", it) }
                atributos["http-referrer"]?.let { if (!containsKey("Referer")) put("Referer", it) }
                atributos["referrer"]?.let { if (!containsKey("Referer")) put("Referer", it) }
            }
            // DRM: lo recogido de #KODIPROP; los atributos del canal sólo completan
            // lo que falte (la clave de archivo se toma siempre).
            val dr = LinkedHashMap<String, String>().apply {
                putAll(drm)
                (atributos["catchup_license_key"] ?: atributos["catchup-license-key"])
                    ?.let { put("clave_archivo", it.take(4000)) }
                (drm["tipo"] ?: atributos["license_type"] ?: atributos[""])
                    ?.let { if (!containsKey("tipo")) put("tipo", it.take(100)) }
                (drm["clave"] ?: atributos["license_key"] ?: atributos[""])
                    ?.let { if (!containsKey("clave")) put("clave", it.take(4000)) }
            }
            // Las cabeceras ya viajan dentro del canal; se limpia el estado para el siguiente.
            cabeceras.clear(); drm.clear()

            // Sólo pasan http/https y AceStream; el resto se cuenta como no admitido.
            val esquema = limpio.substringBefore("://", "").lowercase()
            if (esquema != "http" && esquema != "https" && !AceStream.es(limpio)) {
                cuenta.noAdmitidos++
                // Limpiamos lo acumulado de esta línea (salvo la cabecera global, que sigue).
                nombre = ""; grupo = ""; atributos = mutableMapOf()
                return
            }

            val nombreFinal = nombre.ifEmpty { atributos[""] ?: "" }
                .ifEmpty { nombreDeDireccion(limpio) }.take(200)
            cuenta.canales++
            onCanal(
                CanalM3u(
                    nombre = nombreFinal,
                    grupo = (atributos["group-title"] ?: grupo).trim().take(200),
                    logo = (atributos[""] ?: atributos["logo"] ?: "").trim().take(1000),
                    tvgId = (atributos[""] ?: "").trim().take(200),
                    tvgNombre = (atributos[""] ?: "").trim().take(200),
                    numero = (atributos[""] ?: atributos["channel-number"] ?: atributos[""])
                        ?.trim()?.toIntOrNull(10)?.takeIf { it in 0..99_999 },
                    url = limpio.take(4000),
                    cabeceras = cabecerasCanal,
                    catchup = (atributos["catchup"] ?: atributos["catchup-type"] ?: cab.catchup).trim(),
                    // `timeshift` equivale a `catchup-days`.
                    catchupDias = dias(atributos["catchup-days"] ?: atributos["timeshift"])
                        ?: cab.catchupDias,
                    catchupFuente = (atributos["catchup-source"] ?: cab.catchupFuente).trim().take(2000),
                    proteccion = dr,
                ),
            )
            nombre = ""; grupo = ""; atributos = mutableMapOf()
        }

        var primera = true
        while (true) {
            val linea = fuente.siguiente() ?: break   // null = fin de entrada
            cuenta.lineas++
            val l = (if (primera) { primera = false; linea.removePrefix("") } else linea).trim()
            if (l.isEmpty()) continue

            when {
                l.startsWith("#") -> {
                    val cabe = l.uppercase()
                    when {
                        cabe.startsWith("") -> {
                            // Cabecera de la lista: atributos globales (sin nombre/dir).
                            val a = atributos(l.substring(7))
                            // Varias listas de EPG se acumulan (sin duplicar la misma URL).
                            val epgs = listOf(a[""], a[""], a[""])
                                .filterNotNull()
                                .flatMap { it.split(',') }
                                .map { it.trim() }
                                .filter { it.startsWith("http", true) }
                                .toSet().toList()
                            cab = CabeceraM3u(
                                epgs,
                                catchup = (a["catchup"] ?: a["catchup-type"] ?: ""),
                                catchupDias = dias(a["catchup-days"] ?: a["timeshift"]),
                                catchupFuente = (a["catchup-source"] ?: ""),
                            )
                            onCabecera(cab)
                        }
                        cabe.startsWith("#EXTINF") -> {
                            val resto = l.substringAfter(':', "")
                            val coma = comaFueraDeComillas(resto)
                            val decl = if (coma >= 0) resto.substring(0, coma) else resto
                            nombre = if (coma >= 0) resto.substring(coma + 1).trim() else ""
                            // Cada #EXTINF reemplaza los atributos del canal anterior.
                            atributos = atributos(decl).toMutableMap()
                            grupo = ""
                        }
                        // Grupo del canal en su propia línea.
                        cabe.startsWith("") -> grupo = l.substring(8).trim()
                        cabe.startsWith("") -> {
                            val (cle, val2) = l.substring(11).split(*charArrayOf(), limit = 2)
                                .let { it[0].trim().lowercase() to it.getOrElse(1) { "" }.trim() }
                            when (cle) {
                                "http-user-agent" -> cabeceras["User-Agent"] = val2
                                "http-referer", "http-referrer" -> cabeceras["Referer"] = val2
                                "http-origin" -> cabeceras["Origin"] = val2
                                "http-cookie" -> cabeceras["Cookie"] = val2
                            }
                        }
                        cabe.startsWith("#EXTHTTP:") -> {
                            // Cabeceras en JSON, p.ej. {"Referer":"...","Authorization":"..."}
                            val json = l.substring(9)
                            jsonDeCabeceras(json).forEach { (k, v) -> cabeceras[nombreCabecera(k)] = v }
                        }
                        cabe.startsWith("#KODIPROP:") -> {
                            val (cle, valor) = l.substring(10).split(*charArrayOf(), limit = 2)
                                .let { it[0].trim().lowercase() to it.getOrElse(1) { "" }.trim() }
                            when (cle) {
                                // Los valores se acotan para que una lista maliciosa no llene
                                // la memoria con un valor gigante.
                                "inputstream.adaptive.manifest_headers" ->
                                    drm["cabeceras_manifiesto"] = valor.take(4000)
                                "inputstream.adaptive.stream_headers",
                                "inputstream.adaptive.common_headers" ->
                                    cabecerasKodi(valor).forEach { (k, v) -> cabeceras[k] = v }
                                "inputstream.adaptive.license_type" -> drm["tipo"] = valor.take(100)
                                "inputstream.adaptive.license_key" -> drm["clave"] = valor.take(4000)
                                "inputstream.adaptive.drm" -> drm[""] = valor.take(8000)
                                "inputstream.adaptive.drm_legacy" -> drm["legado"] = valor.take(4000)
                            }
                        }
                        else -> { /* otra directiva: se ignora */ }
                    }
                }
                else -> {
                    // línea que no es # ni vacía = la dirección (cierra un canal)
                    if (cuenta.canales >= TOPE_CANALES) return cuenta
                    emitir(l)
                }
            }
        }
        return cuenta
    }

    /** Atributos de una línea #EXTINF/#EXTM3U, claves en minúscula. De una clave
     *  repetida se conserva la PRIMERA: un campo malicioso repetido en una línea no
     *  puede pisar al bueno. */
    fun atributos(s: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (m in ATRIBUTO.findAll(s)) {
            val clave = m.groupValues[1].lowercase()
            val valor = m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value ?: ""
            out.putIfAbsent(clave, valor)
        }
        return out
    }

    /** Posición de la coma que separa los atributos del nombre (fuera de comillas), o -1. */
    fun comaFueraDeComillas(s: String): Int {
        var comilla: Char? = null
        for (i in s.indices) {
            val c = s[i]
            when {
                comilla != null -> if (c == comilla) comilla = null
                (c == '"' || c == '\'') -> { if (s.indexOf(c, i + 1) >= 0) comilla = c }
                c == ',' -> return i
            }
        }
        return -1
    }

    /** Parte "direccion|cabeceras" y devuelve (limpia, mapa). */
    fun partirKodi(entrada: String): Pair<String, Map<String, String>> {
        val i = entrada.indexOf('|')
        if (i < 0) return entrada.trim() to emptyMap()
        val limpia = entrada.substring(0, i).trim()
        return limpia to cabecerasKodi(entrada.substring(i + 1))
    }

    /** Pares `Cabecera=Valor` → mapa de cabeceras; un par sin `=` se ignora. */
    private fun cabecerasKodi(s: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (par in s.split(*charArrayOf())) {
            val k = par.substringBefore('=').trim()
            if (k.isEmpty() || !par.contains('=')) continue
            val v = par.substringAfter('=').trim()
            out[nombreCabecera(decodificar(k))] = decodificar(v)
        }
        return out
    }

    /** Normaliza los nombres de cabecera que aparecen en las listas. */
    fun nombreCabecera(k: String): String = when (k.trim().lowercase()) {
        "referer", "referrer", "http-referer", "http-referrer" -> "Referer"
        "user-agent", "useragent", "http-user-agent" -> "User-Agent"
        "cookie", "http-cookie" -> "Cookie"
        "origin", "http-origin" -> "Origin"
        else -> k.trim()
    }

    /** Días de catch-up: número entre 0 y 365, o null. */
    private fun dias(s: String?): Int? =
        s?.trim()?.toDoubleOrNull()?.toInt()?.takeIf { it in 0..365 }

    private fun decodificar(s: String): String =
        try { URLDecoder.decode(s.replace("+", ""), "UTF-8") } catch (e: Exception) { s }

    /** Cabeceras en JSON plano `{"K":"V", ...}` → mapa. */
    private fun jsonDeCabeceras(json: String): Map<String, String> = try {
        val o = LectorJson(StringReader(json)).valor() as? Map<*, *> ?: emptyMap<Any?, Any?>()
        o.mapNotNull { (k, v) -> if (k != null && v != null) k.toString() to v.toString() else null }.toMap()
    } catch (e: Exception) { emptyMap() }

    /** Deduce un nombre legible a partir de la última ruta de la dirección (sin extensión). */
    fun nombreDeDireccion(dir: String): String {
        val sinQs = dir.substringBefore('?').trimEnd('/')
        val ult = sinQs.substringAfterLast('/', sinQs).substringBeforeLast('.')
        return ult.ifEmpty { dir.take(60) }
    }
}
