/*
 * Talks to newznab indexers over plain HTTP and turns their XML replies into ResultadoNzb lists
 * using regexes only. A search goes from buscar to consulta, which builds the query URL, then to
 * bajar, which fetches it, then to leerRss, which parses the items, and finally back to buscar for
 * merging and deduplication. probar checks an indexer with a caps request followed by a test
 * search. bajarNzb fetches and checks one NZB. The object shares only its immutable compiled
 * regexes and the timeout.
 */
package com.zaldetec.nativa.usenet

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Cliente newznab. Lee los XML con regex por etiquetas, sin parsers ni librerías. */
object Newznab {
    /**
     * Applied separately as the connect timeout and the read timeout, so one request can take
     * longer than this in total.
     */
    const val TIEMPO_MS = 12_000

    /**
     * The lazy match with DOT_MATCHES_ALL makes each match stop at the nearest closing tag, even
     * when an item spans several lines.
     */
    private val ITEM = Regex("""<item\b.*?</item>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    /**
     * Matches only double-quoted attributes where name comes before value.
     */
    private val ATTR = Regex("""<(?:newznab|nntmux):attr\s+name="([^"]+)"\s+value="([^"]*)"""", RegexOption.IGNORE_CASE)
    private val ENC = Regex("""<enclosure\b[^>]*>""", RegexOption.IGNORE_CASE)

    private fun api(url: String): String {
        val u = url.trim().trimEnd('/')
        return if (u.endsWith("/api") || "/api?" in u || u.endsWith(".php")) u else "$u/api"
    }

    /** GET con cabecera UA. Devuelve el código HTTP y el cuerpo (vacío si no hay). */
    private fun bajar(url: String, timeout: Int = TIEMPO_MS): Pair<Int, ByteArray> {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = timeout
        con.readTimeout = timeout
        con.instanceFollowRedirects = true
        con.setRequestProperty("User-Agent", "PlayerStream")
        try {
            val codigo = con.responseCode
            // Bodies of 4xx and 5xx responses come from errorStream. If that stream is null, the
            // body is an empty array.
            val cuerpo = (if (codigo < 400) con.inputStream else con.errorStream)
                ?.use { it.readBytes() } ?: byteArrayOf()
            return codigo to cuerpo
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            con.disconnect()
        }
    }

    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Fecha RFC 2822 a milisegundos (0 si no se puede leer). */
    private fun fecha(s: String?): Long {
        if (s.isNullOrBlank()) return 0
        // The formats are tried in order and the first one that parses wins. A null parse moves on
        // to the next format, and a parse exception is swallowed.
        for (f in listOf("EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z")) {
            try {
                return SimpleDateFormat(f, Locale.US).parse(s.trim())?.time ?: continue
            } catch (_: Exception) {}
        }
        return 0
    }

    /**
     * nombre is placed into the pattern as it is, and \b keeps "url" from matching inside "xurl".
     * Only the first match counts.
     */
    private fun atr(bloque: String, nombre: String): String =
        Regex("""\b$nombre\s*=\s*"([^"]*)"""").find(bloque)?.groupValues?.get(1)?.let(Nzb::xml) ?: ""

    /**
     * Reads only the first element with that name. The CDATA wrapper is removed after trimming.
     */
    private fun tag(bloque: String, nombre: String): String =
        Regex("""<$nombre\b[^>]*>(.*?)</$nombre>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .find(bloque)?.groupValues?.get(1)?.trim()
            ?.removePrefix("<![CDATA[")?.removeSuffix("]]>")?.let(Nzb::xml) ?: ""

    /**
     * Baja el NZB con 20 s de espera y un reintento si falla la conexión. Comprueba que lo
     * bajado sea un NZB y, si trae un <error>, saca su mensaje.
     */
    suspend fun bajarNzb(url: String): ByteArray = withContext(Dispatchers.IO) {
        // Retries once, and only on IOException. Other exceptions propagate unchanged.
        val (codigo, cuerpo) = try {
            bajar(url, 20_000)
        } catch (_: IOException) {
            try { bajar(url, 20_000) } catch (_: IOException) { throw ErrorUsenet("no se puede bajar el NZB") }
        }
        if (codigo >= 400) throw ErrorUsenet("no se puede bajar el NZB ($codigo)")
        // Only the first 64 KiB are checked for the NZB markers, decoded with the platform
        // charset.
        val cabeza = String(cuerpo, 0, minOf(cuerpo.size, 65536))
        if ("<nzb" !in cabeza && "<file" !in cabeza) {
            // leerRss throws with the indexer's own message when it sees <error. If it does not,
            // the generic error below is thrown.
            if ("<error" in cabeza.take(600)) leerRss(cabeza) // saca el mensaje del indexador
            throw ErrorUsenet("lo bajado no es un NZB")
        }
        cuerpo
    }

    /** Consulta en paralelo a todos los indexadores y deduplica (titulo + tamaño). */
    suspend fun buscar(
        indexadores: List<Indexador>, imdb: String? = null, tvdb: String? = null,
        tmdb: String? = null, temporada: Int? = null, capitulo: Int? = null, texto: String? = null,
    ): Pair<List<ResultadoNzb>, List<Pair<String, String>>> = withContext(Dispatchers.IO) {
        val resultados = coroutineScope {
            indexadores.map { ind ->
                async(Dispatchers.IO) {
                    // runCatching keeps one indexer's failure as its own Result, so the other
                    // indexers still return their results.
                    runCatching {
                        val rss = consulta(ind, imdb, tvdb, tmdb, temporada, capitulo, texto)
                        val (codigo, cuerpo) = bajar(rss)
                        when {
                            // 401 and 403 are reported as a bad API key and are checked before the
                            // general 400+ case.
                            codigo == 401 || codigo == 403 -> throw ErrorUsenet("la clave API no vale")
                            codigo >= 400 -> throw ErrorUsenet("el indexador contesta $codigo")
                        }
                        leerRss(String(cuerpo), ind.visible)
                    }
                }
            }.awaitAll()
        }
        val vistos = HashSet<String>()
        val nzbs = ArrayList<ResultadoNzb>()
        val errores = ArrayList<Pair<String, String>>()
        // zip keeps the indexer order, so when duplicates appear, the copy from the earlier
        // indexer is kept.
        indexadores.zip(resultados).forEach { (ind, res) ->
            res.exceptionOrNull()?.let { errores += ind.visible to (it.message ?: it.javaClass.simpleName) }
            res.getOrNull()?.forEach { nzb ->
                val clave = "${nzb.titulo.lowercase().replace(Regex("[\\W_]+"), "")}/${nzb.tamano / 1_000_000}"
                if (vistos.add(clave)) nzbs += nzb
            }
        }
        nzbs to errores
    }

    /**
     * A season or episode selects tvsearch. Otherwise an imdb or tmdb id selects movie. Anything
     * else becomes a free-text search, which means a tvdb id alone is ignored.
     */
    fun consulta(
        ind: Indexador, imdb: String? = null, tvdb: String? = null, tmdb: String? = null,
        temporada: Int? = null, capitulo: Int? = null, texto: String? = null,
    ): String {
        val params = LinkedHashMap<String, String>()
        params["apikey"] = ind.clave
        params["extended"] = "1"
        params["limit"] = "100"
        // "tt0123456" becomes "0123456". trimStart removes every leading 't', not just two.
        val id = imdb?.lowercase()?.trimStart('t')
        when {
            temporada != null || capitulo != null -> {
                params["t"] = "tvsearch"
                tvdb?.let { params["tvdbid"] = it }
                id?.let { params["imdbid"] = it }
                tmdb?.let { params["tmdbid"] = it }
                temporada?.let { params["season"] = "$it" }
                capitulo?.let { params["ep"] = "$it" }
            }
            id != null || tmdb != null -> {
                params["t"] = "movie"
                id?.let { params["imdbid"] = it }
                tmdb?.let { params["tmdbid"] = it }
            }
            else -> {
                params["t"] = "search"
                // When texto is null, q is left out and the search has no terms.
                texto?.let { params["q"] = it }
            }
        }
        // api may keep a URL that already has a query, and then the parameters are joined with
        // "&".
        val separador = if ('?' in api(ind.url)) "&" else "?"
        // Only the values are URL-encoded, so a space becomes "+". The keys are fixed ASCII.
        return api(ind.url) + separador + params.entries.joinToString("&") { "${it.key}=${urlEncode(it.value)}" }
    }

    /** Lee el RSS/XML de n atributos. Lo que no trae título o enlace se tira. */
    fun leerRss(rss: String, visible: String = ""): List<ResultadoNzb> {
        // Only the first 600 characters are checked, so an <error element that appears later is
        // not detected.
        if (Regex("""<error\b""").containsMatchIn(rss.take(600))) {
            val msg = Regex("""description="([^"]*)"""").find(rss)?.groupValues?.get(1)
            throw ErrorUsenet("el indexador dice: ${Nzb.xml(msg ?: "error")}")
        }
        return ITEM.findAll(rss).mapNotNull { m ->
            val b = m.value
            val attrs = HashMap<String, String?>()
            // Names are lowercased and the first occurrence of each name wins.
            for (a in ATTR.findAll(b)) attrs.putIfAbsent(a.groupValues[1].lowercase(), Nzb.xml(a.groupValues[2]))

            // El enlace sale del enclosure o, si no, de <link>; el tamaño del attr size
            // o, si no, del length del enclosure
            val enc = ENC.find(b)?.value ?: ""
            val enlace = atr(enc, "url").ifEmpty { tag(b, "link") }
            val titulo = tag(b, "title")
            if (enlace.isEmpty() || titulo.isEmpty()) return@mapNotNull null
            // The size is 0 when neither source gives a number.
            val tamano = attrs["size"]?.toLongOrNull() ?: atr(enc, "length").toLongOrNull() ?: 0
            val usenetdate = fecha(attrs["usenetdate"])
            ResultadoNzb(
                titulo = titulo,
                tamano = tamano,
                fechaMs = if (usenetdate > 0) usenetdate else fecha(tag(b, "pubDate")),
                enlace = enlace,
                indexador = visible,
                grabs = attrs["grabs"]?.toIntOrNull() ?: 0,
                password = attrs["password"]?.let { it != "0" && it.isNotEmpty() } ?: false,
            )
        }.toList()
    }

    /** Prueba un indexador: pide sus caps y hace una búsqueda de prueba. */
    suspend fun probar(ind: Indexador): String = withContext(Dispatchers.IO) {
        try {
            val (codigo, cuerpo) = bajar("${api(ind.url)}?t=caps")
            // The check is a plain substring test on the caps reply.
            if (codigo >= 400 || "<caps" !in String(cuerpo)) throw ErrorUsenet("no parece un indexador newznab")
            // The test search result is thrown away. Only an ErrorUsenet from leerRss, or an
            // IOException, makes the probe fail.
            leerRss(String(bajar(consulta(ind, null, null, null, null, null, "test")).second))
            "Bien"
        } catch (e: IOException) {
            throw ErrorUsenet("el indexador no contesta")
        }
    }

    /** Los proveedores que salen de las urls de un stream. Si no hay ninguno se devuelve el guardado. */
    fun proveedoresDeStream(urls: List<String>?, guardado: Proveedor?): List<Proveedor> {
        // A null list counts as empty, and URLs that Proveedor.deUrl maps to null are dropped.
        val deStream = (urls ?: emptyList()).mapNotNull(Proveedor::deUrl)
        return if (deStream.isEmpty()) listOfNotNull(guardado) else deStream
    }
}
