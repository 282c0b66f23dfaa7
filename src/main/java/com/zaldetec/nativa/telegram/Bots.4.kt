package com.zaldetec.nativa.telegram

import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Datos
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

/**
 * Los bots de Telegram de los que salen los catálogos: su número, sus grupos y la información
 * de sus archivos.
 */
object Bots {

    /** Bots que no se ponen en la lista. */
    @Volatile private var deSoloPrueba: List<String> = emptyList()
    private val numeros = ConcurrentHashMap<String, Int>()
    private val cerrojoNumeros = Any()
    private val metas = ConcurrentHashMap<String, Pair<Long, JSONObject?>>()

    /** Los grupos (bases) del catálogo de un bot que están en su carpeta. */
    private fun grupos(bot: String): List<Grupo> {
        val meta = meta(bot) ?: return emptyList()
        // The source gets "· @bot" only when more than one bot has a readable catalogue.
        val esVarios = usuarios().count { meta(it) != null } > 1
        val etiquetas = mapOf(
            "biblioteca.db" to "Grupo de siempre",
            "biblioteca4k.db" to "4K",
            "biblioteca_4k.db" to "4K",
            "biblioteca_cajon.db" to "Cajón",
        )
        val grupos = meta.optJSONArray("grupos")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        } ?: meta.optJSONObject("bases")?.let { objeto ->
            objeto.keys()?.asSequence()?.map { JSONObject().put("base", it) }?.toList()
        }.orEmpty()
        return grupos.mapNotNull { raw ->
            val base = raw.optString("base")
            // Rejecting separators and a leading dot keeps the file inside the bot's folder.
            if (base.isEmpty() || '/' in base || '\\' in base || base.startsWith(".")) return@mapNotNull null
            // For example, "biblioteca_4k.db" with no label becomes "4K", and an unknown
            // "peliculas.db" becomes "peliculas".
            val titulo = raw.optString("etiqueta").trim().takeIf { it.isNotEmpty() }
                ?: etiquetas[base] ?: base.substringBeforeLast('.')
            val fuente = buildString {
                append(raw.optString("fuente").trim().ifEmpty { "Telegram" })
                if (esVarios) append(" · @").append(bot)
            }
            Grupo(
                bot,
                base,
                titulo,
                fuente,
                tipoDe(titulo, raw.takeIf { it.has("tipo") }?.optString("tipo")),
                meta.optBoolean("detalles"),
                File(carpeta(bot), base),
            )
        }.filter { it.ruta.exists() }
    }

    /** Idiomas ya sacados de cada texto, memorizados. */
    private val idiomasYaMirados = ConcurrentHashMap<String, String>()

    private fun idiomasDeTexto(crudo: String?): String {
        val texto = crudo.orEmpty()
        return idiomasYaMirados[texto] ?: limpio(
            texto.replace(NO_ES_LETRA, " ").replace(ESPACIOS, " "), "Idioma"
        ).split(" - ", "·").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ").also {
            // Capped at 4000 entries; once full, results are still computed but no longer stored.
            if (idiomasYaMirados.size < 4000) idiomasYaMirados[texto] = it
        }
    }

    /** Los ids como texto JSON. */
    internal fun idsJson(ids: List<Long>): String = JSONArray(ids).toString()

    /**
     * Convierte la información de un archivo al formato compacto
     * (`{a:[[idioma,codec,canales],...],l:...,s:[...],v:[...],d:...}`), o la devuelve tal cual
     * si ya lo está.
     */
    private fun infoDe(texto: String?): JSONObject? {
        if (texto.isNullOrBlank()) return null
        val original = try { JSONObject(texto) } catch (e: Exception) { return null }
        // Compact objects use only these keys, and their "s" is an array, so an Int under "s"
        // marks the long form even when every key fits.
        val yaCompacto = original.keys().asSequence().none { it !in setOf("a", "s", "v", "l", "e", "d") }
            && original.opt("s") !is Int
        if (yaCompacto) return original
        val cab = original.optJSONObject("cabecera") ?: JSONObject()
        return JSONObject().apply {
            cab.optJSONArray("audio")?.let { pistas ->
                put("a", JSONArray((0 until pistas.length()).mapNotNull { pistas.optJSONObject(it) }
                    .map { JSONArray(listOf(it.optString("idioma"), it.optString("codec"), it.optString("canales"))) }))
            }
            original.optJSONArray("langs")?.let { put("l", it) }
            cab.optJSONArray("subtitulos")?.let { subs ->
                put("s", JSONArray((0 until subs.length()).mapNotNull { subs.optJSONObject(it)?.optString("idioma") }
                    .toSet().toList()))
            }
            cab.optJSONObject("video")?.takeIf { it.optString("codec").isNotEmpty() }?.let { video ->
                put("v", JSONArray(listOf(
                    video.optString("codec"), video.optString("rango"), video.optString("bits"),
                    video.optInt("alto"), video.optInt("ancho"),
                )))
            }
            // For example, "5423.7" becomes 5423 (truncated); a non-numeric duration adds no "d".
            cab.optString("duracion").toDoubleOrNull()?.let { put("d", it.toInt()) }
        }
    }

    /**
     * Descomprime el ZIP de un catálogo en una carpeta aparte y la pone en lugar de la carpeta
     * del bot.
     */
    internal fun instalar(bot: String, archivo: File) {
        val destino = carpeta(bot)
        val preparado = File(destino.parentFile, "${destino.name}.nuevo")
        val anterior = File(destino.parentFile, "${destino.name}.viejo")
        preparado.deleteRecursively(); anterior.deleteRecursively()
        preparado.mkdirs()
        ZipInputStream(archivo.inputStream().buffered()).use { flujo ->
            while (true) {
                val entrada = flujo.nextEntry ?: break
                val nombre = entrada.name
                // Only flat file names are extracted, so no entry can write outside the staging
                // folder.
                if (entrada.isDirectory || '/' in nombre || '\\' in nombre || nombre.startsWith(".")) continue
                File(preparado, nombre).outputStream().use { flujo.copyTo(it) }
            }
        }
        // Throws if catalogo.json is missing or is not a JSON object, before the current folder is
        // touched, so a bad ZIP leaves the installed catalogue as it was.
        File(preparado, "catalogo.json").readText().let { JSONObject(it) } // presencia y forma mínima
        // The old folder is moved aside first and deleted only after the new one takes its name.
        if (destino.exists()) destino.renameTo(anterior)
        preparado.renameTo(destino)
        anterior.deleteRecursively()
    }

    internal fun leer(s: String?): JSONObject {
        // Texto JSON, o `z:` seguido de base64 comprimido con deflate: quitar el prefijo,
        // decodificar y descomprimir.
        var texto = (s ?: "").trim()
        if (texto.isEmpty()) return JSONObject()
        if (texto.startsWith("z:")) {
            val bytes = android.util.Base64.decode(texto.substring(2), android.util.Base64.DEFAULT)
            val inflater = java.util.zip.Inflater().apply { setInput(bytes) }
            val salida = java.io.ByteArrayOutputStream()
            val tmp = ByteArray(65536)
            while (!inflater.finished()) {
                val n = inflater.inflate(tmp)
                // Stops when no bytes come out and more input or a dictionary is needed, so
                // truncated data cannot loop forever; the partial text then usually fails to parse
                // below.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                salida.write(tmp, 0, n)
            }
            texto = salida.toString("UTF-8")
        }
        // Never returns null: empty, malformed or undecodable input all give an empty object.
        return try { JSONObject(texto) } catch (e: Exception) { JSONObject() }
    }

    /** Quita la etiqueta del principio (con o sin dos puntos) y los espacios. */
    private fun limpio(s: String?, etiqueta: String): String = (s ?: "").trim()
        .removePrefix("$etiqueta:").removePrefix(etiqueta)
        .trim().trimStart(':').trim()

    /** Copia modificable del mapa guardado en Comunes con esa clave, con las claves como texto. */
    private fun mapa(clave: String): MutableMap<String, Any?> {
        return when (val cargado = Comunes.get(clave)) {
            is Map<*, *> -> cargado.entries.associate { it.key.toString() to it.value }.toMutableMap()
            else -> mutableMapOf()
        }
    }

    /**
     * El `catalogo.json` de un bot, guardado en memoria mientras no cambie su fecha; null si no
     * está o no se puede leer.
     */
    private fun meta(bot: String): JSONObject? {
        val archivo = File(carpeta(bot), "catalogo.json")
        // A missing file is marked with -1, so its null result is cached until the file appears
        // and gets a real date.
        val modificado = if (archivo.exists()) archivo.lastModified() else -1L
        // Keyed in lowercase so different casings of a bot share one cache entry.
        metas[bot.lowercase(Locale.ROOT)]?.let { (fecha, guardado) ->
            if (fecha == modificado) return guardado
        }
        var leido: JSONObject? = null
        if (modificado >= 0L) {
            try {
                leido = JSONObject(archivo.readText())
            } catch (e: Exception) {
            }
        }
        metas[bot.lowercase(Locale.ROOT)] = Pair(modificado, leido)
        return leido
    }

    private fun numero(bot: String): Int {
        val clave = bot.lowercase(Locale.ROOT)
        return numeros.getOrPut(clave) { numeroYa(bot) }
    }

    /** Número fijo de cada bot, guardado en los datos "bots"; a uno nuevo le toca el menor libre desde 1. */
    private fun numeroYa(bot: String): Int = synchronized(cerrojoNumeros) {
        val guardados = Datos.leer("bots")
        val clave = bot.lowercase(Locale.ROOT)
        if (guardados.has(clave)) {
            guardados.optInt(clave)
        } else {
            val usados = guardados.keys().asSequence().map { guardados.optInt(it) }.toSet()
            // For example, with 1, 2 and 4 taken, the new bot gets 3.
            val libre = generateSequence(1) { it + 1 }.first { it !in usados }
            guardados.put(clave, libre)
            // Saved at once so the number stays the same across restarts.
            Datos.guardarYa("bots", guardados)
            libre
        }
    }

    internal fun pedidosDe(bot: String): String = "pedidos_bot_${numero(bot)}"

    internal fun ponerEn(clave: String, bot: String, valor: Any?) {
        val guardado = mapa(clave)
        if (valor == null) {
            guardado.remove(bot.lowercase(Locale.ROOT))
        } else {
            guardado[bot.lowercase(Locale.ROOT)] = valor
        }
        // An empty map is stored as null instead of an empty map.
        Comunes.poner(clave, if (guardado.isEmpty()) null else guardado)
    }

    private fun ponerLista(lista: List<String>) {
        // Hidden bots are matched ignoring case; the first remaining bot becomes "bot" and the
        // rest become "otros_bots".
        val visibles = lista.filter { bot -> deSoloPrueba.none { it.equals(bot, ignoreCase = true) } }
        Comunes.poner("bot", visibles.firstOrNull())
        val otros = visibles.drop(1)
        Comunes.poner("otros_bots", if (otros.isEmpty()) null else otros)
        version++
    }

    private val NO_ES_LETRA = Regex("[^\\p{L}\\p{M}\\s]")
    private val ESPACIOS = Regex("\\s+")
}
