/*
 * Turns free text typed in the search box into TMDB results with the help of a chat model.
 * entender asks the model whether the phrase is a title or a description, and gets back filters,
 * keyword themes and example titles. buscar then either runs a plain title search, or uses pesca
 * to build discover filters, validate the examples with deTmdb and have the model rank a first
 * batch. The returned Resultado keeps the Pesca state (pages read, keys already seen, pending
 * queue), so each later mas call runs one more tanda: it fetches more pages, ranks a batch and
 * adds new suggestions from the model. Understandings and results are cached per normalized phrase
 * and app language, and probar clears both caches before sending a fixed test phrase.
 */
package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Log
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * «Buscar con IA»: un modelo compatible con la API de chat de OpenAI convierte lo que se
 * describe en filtros y títulos de ejemplo, y cada ejemplo se valida en TMDB.
 */
object BuscarConIa {

    /**
     * Limit in milliseconds for ranking the first batch in buscar; when it runs out, the unranked
     * fallback is used and the search is marked as finished.
     */
    private const val AFINAR_TOPE = 10_000L
    private const val CLAVE_MAL = "la clave no vale"
    /**
     * Largest number of pending items that sacar hands to the model in one request.
     */
    private const val LOTE = 60
    /**
     * A batch of this size or smaller skips ranking, and a tanda that yields fewer new items than
     * this ends the search.
     */
    private const val MINIMO_POR_TANDA = 3
    private const val NO_JSON = "no ha contestado en JSON"
    /**
     * Page budget: pesca reads pages 1 to 5, and each tanda reads three more (6–8, 9–11, 12–14),
     * so the third tanda reaches PAGINAS_TOPE and sets sinPaginas, in step with TANDAS_MAS.
     */
    private const val PAGINAS_AL_EMPEZAR = 5
    private const val PAGINAS_POR_TANDA = 3
    private const val PAGINAS_TOPE = 14
    /**
     * Code put in FalloDe for network failures, kept apart from HTTP statuses and from the 0 used
     * for an empty answer.
     */
    private const val RED = -1
    private const val SATURADO = "el modelo está saturado ahora mismo; prueba en un momento o con otro modelo"
    private const val SIN_CUPO = "demasiadas preguntas seguidas o sin cupo; prueba en un momento"
    /**
     * The "{}" placeholder is replaced with the model name in unaVez.
     */
    private const val SIN_MODELO = "no encuentra el modelo «{}» o la dirección"
    const val SIN_RED = "sin conexión con el proveedor"
    private const val TANDAS_MAS = 3
    private const val TANDA_TOPE = 15_000L
    const val TOPE = 30_000L
    private const val VACIA = "respuesta vacía"

    /**
     * base is the API root to which unaVez appends "/chat/completions"; when conClave is false,
     * lista() accepts a missing key.
     */
    class Proveedor(
        val id: String, val nombre: String, val base: String, val modelo: String,
        /** Donde se consigue la clave. */
        val pagina: String,
        /** ¿Necesita clave? */
        val conClave: Boolean = true,
        val otros: List<String> = emptyList(),
    )

    /**
     * The first entry is what proveedor() returns when the "proveedor" setting is missing or names
     * an unknown id. The last entry has an empty base, so it is usable only when the settings
     * supply an address.
     */
    val PROVEEDORES = listOf(
        Proveedor("gemini", "Gemini (Google)",
            "https://generativelanguage.googleapis.com/v1beta/openai",
            "gemini-flash-lite-latest", "https://aistudio.google.com/apikey",
            otros = listOf("gemini-flash-latest", "gemini-2.5-flash-lite", "gemini-2.0-flash")),
        Proveedor("groq", "Groq", "https://api.groq.com/openai/v1",
            "llama-3.3-70b-versatile", "https://console.groq.com/keys",
            otros = listOf("openai/gpt-oss-20b", "llama-3.1-8b-instant")),
        Proveedor("openai", "OpenAI", "https://api.openai.com/v1",
            "gpt-4.1-mini", "https://platform.openai.com/api-keys",
            otros = listOf("gpt-4.1-nano", "gpt-4o-mini")),
        Proveedor("claude", "Claude (Anthropic)", "https://api.anthropic.com/v1",
            "claude-haiku-5-5", "https://console.anthropic.com/settings/keys"),
        Proveedor("openrouter", "OpenRouter", "https://openrouter.ai/api/v1",
            "openrouter/auto", "https://openrouter.ai/keys"),
        Proveedor("otro", "Ollama u otro", "", "llama3.2", "https://ollama.com", conClave = false),
    )

    fun proveedor(): Proveedor =
        PROVEEDORES.firstOrNull { it.id == ajustes()["proveedor"] } ?: PROVEEDORES[0]

    /**
     * The settings map read here holds the keys "proveedor", "direccion" and "clave".
     */
    internal fun ajustes() = Comunes.mapa("ia")
    /**
     * An address from the settings wins over the provider's base once spaces and trailing slashes
     * are stripped, so a value ending in "/v1/" becomes "/v1" and the appended path gets no double
     * slash.
     */
    private fun base(): String =
        ajustes()["direccion"]?.trim()?.trimEnd('/').orEmpty().ifEmpty { proveedor().base }
    /**
     * A blank key becomes null, so unaVez sends no Authorization header and lista() treats it as
     * missing.
     */
    private fun clave(): String? = ajustes()["clave"]?.trim().orEmpty().ifEmpty { null }

    /** Clave estable de un resultado de TMDB, para no repetir títulos entre páginas. */
    internal fun claveDe(o: JSONObject): String = "${o.optString("media_type")}/${o.optLong("id")}"

    /** ¿Se puede usar? Fuera del modo libre de TMDB, con dirección y con clave si el proveedor la pide. */
    fun lista(): Boolean = !Tmdb.esLibre &&
        base().isNotEmpty() && (clave() != null || !proveedor().conClave)

    // Palabras que delatan una descripción y no un título.
    private val TIPOS = setOf(
        "serie", "series", "pelicula", "peliculas", "peli", "pelis", "film", "films",
        "documental", "documentales", "anime", "miniserie", "miniseries", "movies", "movie",
        "shows", "documentary", "documentaries", "documentaire", "documentaires", "filmes",
        "filme", "documentario", "documentarios", "serien", "filmen", "dokumentarfilm",
        "dokumentarfilme", "dokus", "documentari",
    )

    /**
     * The .map binds only to the last set, so only those entries pass through Busqueda.plano. The
     * earlier entries are compared as written and must already be in the form plano gives the
     * input words. Repeated words collapse in the set.
     */
    private val PISTAS = TIPOS + setOf(
        "dibujos", "terror", "miedo", "comedia", "comedias", "romantica", "romanticas",
        "accion", "drama", "dramas", "thriller", "suspense", "misterio", "ficcion",
        "fantasia", "guerra",
        "policiaca", "policiacas", "donde", "sobre", "como", "parecida", "parecidas",
        "parecido", "parecidos", "tipo", "estilo", "anos", "decada", "basada", "basadas",
        "ambientada", "ambientadas", "sale", "salen", "trata", "tratan", "protagonizada",
        "protagonista", "show",
        "about", "where", "like", "horror", "comedy", "comedies", "romantic", "action",
        "crime", "sci", "set", "based", "starring", "similar", "horreur", "comedie",
        "comedies", "romantique", "policier", "sur", "ou", "avec", "comme", "annees",
        "inspire", "comedia", "romantico", "romanticos", "onde", "com", "parecido",
        "baseado", "baseados", "komodie", "komodien", "krimi", "uber", "mit", "wo",
        "wie", "jahre", "basierend", "paura", "commedia", "commedie", "romantico",
        "giallo", "dove", "con", "simile", "simili", "anni", "ambientato",
    ) + setOf(
        // Hindi
        "\u092b\u093c\u093f\u0932\u094d\u092e",
        "\u092b\u093f\u0932\u094d\u092e",
        "\u092b\u093c\u093f\u0932\u094d\u092e\u0947\u0902",
        "\u092b\u093f\u0932\u094d\u092e\u0947\u0902",
        "\u0938\u0940\u0930\u0940\u091c\u093c",
        "\u0938\u0940\u0930\u0940\u091c",
        "\u0938\u0940\u0930\u093f\u092f\u0932",
        "\u090f\u0928\u0940\u092e\u0947",
        "\u0921\u0949\u0915\u094d\u092f\u0942\u092e\u0947\u0902\u091f\u094d\u0930\u0940",
        "\u0921\u0930\u093e\u0935\u0928\u0940",
        "\u0939\u0949\u0930\u0930",
        "\u0915\u0949\u092e\u0947\u0921\u0940",
        "\u0930\u094b\u092e\u093e\u0902\u091f\u093f\u0915",
        "\u090f\u0915\u094d\u0936\u0928",
        "\u091c\u0948\u0938\u0940",
        "\u091c\u0948\u0938\u093e",
        "\u091c\u0948\u0938\u0947",
        "\u092c\u093e\u0930\u0947",
        "\u0935\u093e\u0932\u0940",
        "\u0935\u093e\u0932\u093e",
        "\u0935\u093e\u0932\u0947",
        "\u0915\u0939\u093e\u0928\u0940",
    ).map { Busqueda.plano(it) }.toSet()

    /** Escritura japonesa: sin espacios, una frase entera sale como una sola palabra. */
    private val JAPONES = Regex("[\\u3040-\\u30FF\\u4E00-\\u9FFF]")
    /**
     * Matched as substrings of the raw phrase, since Japanese text has no spaces to split on.
     */
    private val PISTAS_JA = listOf(
        "映画", "アニメ", "ドラマ", "シリーズ", "ホラー", "コメディ",
        "恋愛", "アクション", "ドキュメンタリー", "みたいな", "ような", "について",
        "似た", "年代", "出てくる",
    )

    /**
     * All model calls go through this client, which allows 6 seconds to connect and 45 seconds
     * between reads.
     */
    private val red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /** Una llamada de chat al proveedor elegido, en el hilo de IO. */
    suspend fun preguntar(sistema: String, usuario: String): String = withContext(Dispatchers.IO) {
        // The model from the settings wins; without one, the provider's models are tried in turn.
        // Failures come back as Fallo only.
        preguntarConReintentos(sistema, usuario)
    }

    /** Prueba de los ajustes: vacía las cachés y pide entender una frase fija. */
    suspend fun probar(): Pair<Boolean, String> {
        return try {
            // Clearing both caches first makes the test really reach the provider instead of
            // returning a stored understanding or result.
            entendidas.clear()
            encontradas.clear()
            // A description, not a title, so the test runs the full prompt and needs a valid JSON
            // answer.
            val e = entender("series de terror donde sale una casa")
            true to e.resumen.ifEmpty { "Contesta" }
        } catch (e: Fallo) {
            false to e.message.orEmpty()
        }
    }

    // Cachés por frase e idioma de la app.
    private val entendidas = ConcurrentHashMap<String, Entendido>()
    /**
     * Stores the whole Resultado with its live Pesca, so a repeated search gets back the same
     * paging state and can keep calling mas.
     */
    private val encontradas = ConcurrentHashMap<String, Resultado>()
    /**
     * Keyed by the lower-cased theme only, not by app language; failed lookups are not stored and
     * are tried again next time.
     */
    private val temasId = ConcurrentHashMap<String, Long>()

    // Los idiomas en que se le pide el resumen al modelo.
    private val LENGUAS = mapOf(
        "es" to "español", "en" to "English", "fr" to "français",
        "pt" to "português", "de" to "Deutsch", "it" to "italiano",
        "hi" to "\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)",
        "ja" to "\u65e5\u672c\u8a9e (Japanese)",
    )

    /**
     * These names go into the prompt, and the model's "generos" are looked up here by exact key;
     * linkedMapOf keeps the listing order.
     */
    internal val GENEROS_PELI = linkedMapOf("Acción" to 28, "Aventura" to 12, "Animación" to 16,
        "Comedia" to 35, "Crimen" to 80, "Documental" to 99, "Drama" to 18, "Familia" to 10751,
        "Fantasía" to 14, "Historia" to 36, "Terror" to 27, "Música" to 10402, "Misterio" to 9648,
        "Romance" to 10749, "Ciencia ficción" to 878, "Suspense" to 53, "Bélica" to 10752,
        "Western" to 37)

    /**
     * The series genres have no "Terror", which is why the prompt asks for it as the theme
     * "horror".
     */
    internal val GENEROS_SERIE = linkedMapOf("Acción y aventura" to 10759, "Animación" to 16,
        "Comedia" to 35, "Crimen" to 80, "Documental" to 99, "Drama" to 18, "Familia" to 10751,
        "Infantil" to 10762, "Misterio" to 9648, "Ciencia ficción y fantasía" to 10765,
        "Telenovela" to 10766, "Guerra y política" to 10768, "Western" to 37)

    /**
     * Adds the app language to the key, so the same phrase under another language gets its own
     * entry, because the summary is written in that language.
     */
    private fun clavePlana(frase: String): String = Busqueda.plano(frase) + "|" + Idiomas.app()

    /**
     * Examples: a single word is never a description unless it is Japanese; "series terror" (two
     * words, one in PISTAS) is one; any three words are one. A Japanese run with no spaces counts
     * only if it has at least 4 characters and contains one of PISTAS_JA.
     */
    fun pareceDescripcion(s: String): Boolean {
        val palabras = Busqueda.plano(s).split(' ').filter { it.isNotEmpty() }
        // The Japanese check runs on the raw text, while the word count comes from the normalized
        // text.
        if (palabras.size == 1 && JAPONES.containsMatchIn(s)) {
            return s.trim().length >= 4 && PISTAS_JA.any { s.contains(it) }
        }
        if (palabras.size == 2) return palabras.any { it in PISTAS }
        return palabras.size >= 3
    }

    /**
     * A phrase is a clear title when some result's normalized title has a length between 70% and
     * 140% of the phrase and a similarity of at least 0.9. For a 10-character phrase, only titles
     * of 7 to 14 characters are compared.
     */
    fun tituloClaro(s: String, lista: List<JSONObject>): Boolean {
        val plano = Busqueda.plano(s)
        return lista.any { o ->
            listOf(o.optString("title"), o.optString("name"),
                o.optString("original_title"), o.optString("original_name"))
                .map { Busqueda.plano(it) }
                .filter { it.isNotEmpty() }
                .any {
                    it.length >= plano.length * 0.7 && it.length <= plano.length * 1.4 &&
                        Busqueda.parecido(s, it) >= 0.9
                }
        }
    }

    /**
     * Returns the cached understanding when present. Otherwise it asks the model and reads its
     * JSON, and only a successful parse is stored, so a failure from preguntar or json propagates
     * and leaves nothing in the cache.
     */
    suspend fun entender(frase: String): Entendido {
        fun lista(o: JSONObject, k: String): List<String> {
            val a = o.optJSONArray(k) ?: return emptyList()
            return (0 until a.length()).mapNotNull { a.optString(it).trim().ifEmpty { null } }
        }

        // Missing, zero, non-numeric or out-of-range years (outside 1870..2100) all become null.
        fun numero(o: JSONObject, k: String): Int? =
            if (o.isNull(k)) null else o.optInt(k, 0).takeIf { it in 1870..2100 }

        val clave = clavePlana(frase)
        entendidas[clave]?.let { return it }
        // Only the part before '-' is used, so "pt-BR" picks "pt"; a language without an entry
        // gets the summary in English.
        val lengua = LENGUAS[Idiomas.app().substringBefore('-')] ?: "English"
        val peli = GENEROS_PELI.keys.joinToString(", ")
        val serie = GENEROS_SERIE.keys.joinToString(", ")
        // The prompt stays in Spanish whatever the app language; only the requested summary
        // language changes. The JSON shape it describes is the one read field by field below.
        val sistema = """
Eres el buscador de una app de películas y series que usa TMDB. Te dan lo que alguien ha escrito en el buscador.
Decide si es el TÍTULO de una obra (o el nombre de una persona) o una DESCRIPCIÓN de lo que quiere ver, y en ese caso
conviértela en filtros. Responde SOLO con un objeto JSON, sin nada más:
{"es_titulo": true|false,
 "titulo": "si es un título, solo el título, sin palabras como «serie» o «película»; si no, null",
 "tipo": "serie" | "pelicula" | "ambos",
 "generos": [solo los géneros de la lista de su tipo que sean lo principal de la frase, tal cual se escriben ahí],
 "temas": [de 2 a 5 temas EN INGLÉS como las palabras clave de TMDB, el pedido y otros muy parecidos que lo amplíen:
           para «slasher», "slasher", "serial killer", "masked killer", "teen horror"],
 "desde": año o null, "hasta": año o null,
 "pais": código ISO de 2 letras del país de origen o null,
 "idioma": código ISO 639-1 del idioma original o null,
 "ejemplos": [hasta 30 títulos REALES que conozcas bien y que sean de verdad lo pedido, el que más encaje primero:
              {"titulo": "título original", "año": año de estreno, "tipo": "serie" | "pelicula"}],
 "resumen": "lo entendido, muy corto, separado por « · », en $lengua (p. ej. «Series · terror · casa encantada»)"}
Géneros de películas: $peli.
Géneros de series: $serie (las series NO tienen «Terror»: ponlo como tema "horror").
Si no dice si son películas o series, "ambos". «De los 80» = desde 1980 hasta 1989. Sin nada de eso, null o [].
En "ejemplos", pon todos los que conozcas que cumplan todo lo pedido (tipo, años, país), hasta 30: también los menos
famosos y las temporadas o derivados con título propio. No rellenes con lo que solo se parece (para «slasher», nada de
terror sobrenatural sin asesino que mata uno a uno).""".trimIndent()
        val o = json(preguntar(sistema, frase))
        val esTitulo = o.optBoolean("es_titulo", false)
        // Any value other than "serie" or "pelicula", including a missing one, means both types.
        val tipo = o.optString("tipo").takeIf { it in setOf("serie", "pelicula") } ?: "ambos"
        val generos = lista(o, "generos")
        // Capped at 5 themes to match the 2 to 5 asked for; each one later costs a keyword lookup.
        val temas = lista(o, "temas").take(5)
        val desde = numero(o, "desde")
        val hasta = numero(o, "hasta")
        // Only a two-letter value is kept, upper-cased, so "es" becomes "ES"; the same goes for
        // idioma, lower-cased.
        val pais = o.optString("pais").uppercase(Locale.ROOT)
            .takeIf { it.length == 2 && !o.isNull("pais") }
        val idioma = o.optString("idioma").lowercase(Locale.ROOT)
            .takeIf { it.length == 2 && !o.isNull("idioma") }
        val resumen = o.optString("resumen").trim()
        // An explicit JSON null gives an empty title, which buscar treats as "nothing to search".
        val titulo = if (o.isNull("titulo")) "" else o.optString("titulo").trim()
        val ejemplos = ejemplosDe(o.optJSONArray("ejemplos"), 30)
        val e = Entendido(esTitulo, tipo, generos, temas, desde, hasta, pais, idioma, resumen, titulo, ejemplos)
        Log.i("PlayerStream", "Buscar con IA: entendido " +
            if (e.esTitulo) "un título"
            else "«${e.resumen}» (${e.tipo}, géneros ${e.generos}, temas ${e.temas}, ${e.ejemplos.size} ejemplos)")
        // Stored only after every field has been parsed.
        entendidas[clave] = e
        return e
    }

    /**
     * Returns null when the model sees a title that adds nothing to the phrase; otherwise it
     * returns a cached or new Resultado. alEntender gets the summary before any TMDB work starts.
     */
    suspend fun buscar(frase: String, alEntender: (String) -> Unit = {}): Resultado? {
        val clave = clavePlana(frase)
        encontradas[clave]?.let { return it }
        val t0 = System.currentTimeMillis()
        val e = entender(frase)
        val t1 = System.currentTimeMillis()
        // A title answer with an empty title reports nothing, because buscar returns null right
        // after.
        if (!e.esTitulo || e.titulo.isNotEmpty()) alEntender(e.resumen)
        if (e.esTitulo) {
            // When the title equals the phrase once normalized, a plain search already covers it,
            // so null is returned.
            if (e.titulo.isEmpty() || Busqueda.plano(e.titulo) == Busqueda.plano(frase)) return null
            // "ambos" maps to null, and then the search results are not filtered by type.
            val tipo = when (e.tipo) {
                "serie" -> "tv"
                "pelicula" -> "movie"
                else -> null
            }
            val encontrados = Tmdb.buscar(e.titulo)
                .filter { tipo == null || it.optString("media_type") == tipo }
            val r = Resultado(encontrados, e.resumen)
            encontradas[clave] = r
            return r
        }
        // pesca returns the paging state with its first pages queued, plus the model's examples
        // that were found in TMDB.
        val (enCurso, enTmdb) = pesca(frase, e)
        val t2 = System.currentTimeMillis()
        val lote = sacar(enCurso)
        // A batch of 3 or fewer items is shown as it is, without spending a model call.
        val afinados: List<JSONObject>? = if (lote.size <= MINIMO_POR_TANDA) {
            lote
        } else {
            try {
                // Timeout and Fallo both give null, which selects the fallback below and ends the
                // search.
                withTimeoutOrNull(AFINAR_TOPE) { afinadosDeLote(enCurso, lote) }
            } catch (f: Fallo) {
                null
            }
        }
        // Once acabada is set, hayMas turns false and mas returns nothing.
        if (afinados == null || lote.size <= MINIMO_POR_TANDA) enCurso.acabada = true
        // Without a ranking, the raw batch of up to 60 items is shown only when no example was
        // found; if, say, 12 examples were found, only those 12 are shown.
        val elegidas = afinados ?: if (enTmdb.isEmpty()) lote else emptyList()
        // Examples come first; distinctBy keeps the first copy of each type/id key.
        val todas = (enTmdb + elegidas).distinctBy { claveDe(it) }
        Log.i("PlayerStream", "Buscar con IA: «$frase» entendido en ${t1 - t0} ms " +
            "(${e.ejemplos.size} ejemplos, ${enTmdb.size} en TMDB), " +
            "${enCurso.pendientes.size + lote.size} de las listas de TMDB en ${t2 - t1} ms, " +
            "${elegidas.size} de ellas ${if (afinados == null) "sin afinar" else "tras afinar"} " +
            "en ${System.currentTimeMillis() - t2} ms")
        // Keeping enCurso lets Resultado.mas continue this same search later.
        val r = Resultado(todas, e.resumen, enCurso)
        encontradas[clave] = r
        return r
    }

    /** Filtros de TMDB a partir de lo entendido, los ejemplos ya encontrados y las primeras páginas. */
    private suspend fun pesca(frase: String, e: Entendido): Pair<Pesca, List<JSONObject>> = coroutineScope {
        // Maps the understood type to TMDB media types; "ambos" queries both.
        val tipos = when (e.tipo) {
            "serie" -> listOf("tv")
            "pelicula" -> listOf("movie")
            else -> listOf("movie", "tv")
        }
        // Theme ids and example lookups start together; the examples are awaited only after the
        // filters are built, so their requests overlap that work.
        val temas = e.temas.map { async { temaId(it) } }
        val ejemplos = e.ejemplos.map { async { deTmdb(it) } }
        val ids = temas.awaitAll().filterNotNull()
        // One filter map per media type, because genre ids and date fields differ between movies
        // and series. filterValues drops a type with no criteria at all, so a description without
        // genres, themes, years, country or language gets no discover queries.
        val filtros = tipos.associateWith { tipo ->
            val generos = if (tipo == "tv") GENEROS_SERIE else GENEROS_PELI
            val fecha = if (tipo == "tv") "first_air_date" else "primary_release_date"
            buildMap<String, Any> {
                val conGenero = e.generos.mapNotNull { generos[it] }
                // Genres are joined with "," (all required) and keywords with "|" (any of them),
                // following TMDB discover's list syntax.
                if (conGenero.isNotEmpty()) put("with_genres", conGenero.joinToString(","))
                if (ids.isNotEmpty()) put("with_keywords", ids.joinToString("|"))
                // Years become whole-year date bounds: desde 1980 and hasta 1989 give 1980-01-01
                // and 1989-12-31.
                e.desde?.let { put("$fecha.gte", "$it-01-01") }
                e.hasta?.let { put("$fecha.lte", "$it-12-31") }
                e.pais?.let { put("with_origin_country", it) }
                e.idioma?.let { put("with_original_language", it) }
            }
        }.filterValues { it.isNotEmpty() }
        val p = Pesca(frase, e, tipos, filtros)
        // Examples are registered in conocidos before any page is read, so discover pages never
        // repeat them; the add also removes examples that repeat each other.
        val enTmdb = ejemplos.awaitAll().filterNotNull().filter { p.conocidos.add(claveDe(it)) }
        paginas(p, PAGINAS_AL_EMPEZAR)
        p to enTmdb
    }

    /** Pide hasta [n] páginas más de cada filtro y deja lo nuevo en pendientes. */
    internal suspend fun paginas(pesca: Pesca, n: Int) {
        // Nothing is fetched once the pages are exhausted or when no type has filters.
        if (pesca.sinPaginas || pesca.filtros.isEmpty()) return
        val desde = pesca.pagina + 1
        // From page 5 with n = 3, pages 6–8 are requested; from page 12, only up to page 14.
        val hasta = minOf(pesca.pagina + n, PAGINAS_TOPE)
        // Already at the cap: the range is empty, so paging is marked as exhausted.
        if (desde > hasta) {
            pesca.sinPaginas = true
            return
        }
        // One request per page and type, all in parallel; 5 pages for two types means 10 requests.
        // Each item is tagged with its media type so that claveDe tells movies from series.
        val r: List<List<JSONObject>> = coroutineScope {
            (desde..hasta).flatMap { pagina ->
                pesca.filtros.map { (tipo, filtro) ->
                    async {
                        val params = (filtro.map { (k, v) -> k to v.toString() } +
                            ("page" to pagina.toString())).toTypedArray()
                        // A failed request or a missing "results" array counts as an empty page.
                        Tmdb.pedir("discover/$tipo", params)
                            ?.optJSONArray("results")
                            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it).put("media_type", tipo) } }
                            .orEmpty()
                    }
                }
            }.awaitAll()
        }
        pesca.pagina = hasta
        // Paging stops when every requested page came back empty or the cap was reached.
        if (r.all { it.isEmpty() } || hasta >= PAGINAS_TOPE) pesca.sinPaginas = true
        // The results are ordered by page, and within a page by type in filter order. Only keys
        // not seen before are queued.
        for (o in r.flatten()) {
            if (pesca.conocidos.add(claveDe(o))) pesca.pendientes.addLast(o)
        }
    }

    /**
     * Takes up to LOTE items from the front of the queue; with an empty queue it returns an empty
     * list.
     */
    internal fun sacar(pesca: Pesca): List<JSONObject> =
        List(minOf(LOTE, pesca.pendientes.size)) { pesca.pendientes.removeFirst() }

    /** Le pide al modelo que ordene un lote y, con [yaSalidos], que proponga más títulos. */
    internal suspend fun afinar(
        pesca: Pesca,
        lista: List<JSONObject>,
        yaSalidos: List<String>? = null,
    ): Pair<List<JSONObject>, List<Ejemplo>> {
        // Each line starts with the item's index in lista, so the numbers the model returns map
        // straight back. It shows the first four characters of the date as the year and at most
        // 160 characters of synopsis.
        val lineas = lista.mapIndexed { i, o ->
            val titulo = o.optString("title").ifEmpty { o.optString("name") }
            val fecha = o.optString("release_date").ifEmpty { o.optString("first_air_date") }
            "$i. $titulo (${fecha.take(4)}): ${o.optString("overview").replace('\n', ' ').take(160)}"
        }.joinToString("\n").ifEmpty { "(ninguna)" }
        // Without yaSalidos the model only filters and orders the list; with it, the model is also
        // asked for up to 15 new titles under "mas".
        val sistema = if (yaSalidos == null) {
            "Te dan lo que alguien busca y una lista numerada de películas o series con su sinopsis. Quédate solo con las que\n" +
                "encajan con lo que busca, de la que más a la que menos; si conoces la obra y encaja aunque la sinopsis no lo diga,\n" +
                "también. Responde SOLO con un objeto JSON: {\"orden\": [números]}."
        } else {
            "Te dan lo que alguien busca, los títulos que ya le han salido y una lista numerada de películas o series con su sinopsis.\n" +
                "Quédate solo con las de la lista que encajan con lo que busca, de la que más a la que menos (si conoces la obra y encaja\n" +
                "aunque la sinopsis no lo diga, también). Y en \"mas\", hasta 15 títulos REALES que conozcas bien, que cumplan todo lo\n" +
                "pedido y que NO estén ni en la lista ni entre los que ya le han salido; no rellenes con lo que solo se parece.\n" +
                "Responde SOLO con un objeto JSON:\n" +
                "{\"orden\": [números], \"mas\": [{\"titulo\": \"título original\", \"año\": año de estreno, \"tipo\": \"serie\" | \"pelicula\"}]}"
        }
        val usuario = buildString {
            append("Busca: ${pesca.frase}\n")
            if (pesca.e.resumen.isNotEmpty()) append("Entendido: ${pesca.e.resumen}\n")
            if (yaSalidos != null) {
                val salidos = yaSalidos.joinToString("; ")
                append("Ya le han salido: ${salidos.ifEmpty { "(nada)" }}\n")
            }
            append("\n" + lineas)
        }
        // json throws Fallo when the reply holds no parsable object, and errors from preguntar
        // propagate the same way.
        val o = json(preguntar(sistema, usuario))
        val orden = o.optJSONArray("orden")
        // Indices that are out of range or not numbers are dropped by getOrNull, and repeats by
        // distinct. For a 60-item list, [3, 3, 99] keeps only item 3.
        val elegidas = if (orden != null) {
            (0 until orden.length()).mapNotNull { lista.getOrNull(orden.optInt(it, -1)) }.distinct()
        } else {
            emptyList()
        }
        // When "mas" is missing, as expected when it was not asked for, the suggestion list is
        // empty.
        return elegidas to ejemplosDe(o.optJSONArray("mas"), 15)
    }

    /**
     * One round of "more results": new pages, a ranked batch and validated new suggestions. It
     * also updates the counters that decide whether the search is finished.
     */
    private suspend fun tanda(pesca: Pesca, lista: List<JSONObject>): List<JSONObject> {
        val t = System.currentTimeMillis()
        val nuevas: List<JSONObject>? = try {
            // The whole round shares one 15-second limit; running out gives null, the same as a
            // Fallo.
            withTimeoutOrNull(TANDA_TOPE) {
                paginas(pesca, PAGINAS_POR_TANDA)
                val lote = sacar(pesca)
                // The titles already shown are passed so the model does not suggest them again.
                val vistos = lista.map { it.optString("title").ifEmpty { it.optString("name") } }
                val (elegidas, mas) = afinar(pesca, lote, vistos)
                // Suggestions are looked up in parallel and kept only when TMDB has a match that
                // has not been seen before.
                val deMas = coroutineScope { mas.map { async { deTmdb(it) } }.awaitAll() }
                    .filterNotNull()
                    .filter { pesca.conocidos.add(claveDe(it)) }
                // The ranked page items come first, then the new suggestions.
                elegidas + deMas
            }
        } catch (e: Fallo) {
            Log.w("PlayerStream", "Buscar con IA: tanda: ${e.message}")
            null
        }
        // A failed round still counts, so three rounds end the search whatever their outcome.
        pesca.tandas++
        if (nuevas == null || nuevas.size < MINIMO_POR_TANDA || pesca.tandas >= TANDAS_MAS) pesca.acabada = true
        Log.i("PlayerStream", "Buscar con IA: tanda ${pesca.tandas}, " +
            "${nuevas?.size ?: "nada (tope o fallo)"} en ${System.currentTimeMillis() - t} ms")
        return nuevas ?: emptyList()
    }

    /** El resultado de TMDB que corresponde a un ejemplo del modelo, o null si no lo hay. */
    internal suspend fun deTmdb(ejemplo: Ejemplo): JSONObject? {
        // A "serie" example is searched among TV shows; any other type is searched among movies.
        val serie = ejemplo.tipo == "serie"
        val r = Tmdb.pedir(if (serie) "search/tv" else "search/movie",
            arrayOf("query" to ejemplo.titulo, "include_adult" to "false")) ?: return null
        val resultados = r.optJSONArray("results") ?: return null
        val tipo = if (serie) "tv" else "movie"
        // Scores the first 8 hits. Similarity 0.85 with years 1999 and 2000 scores 1.85; the same
        // similarity with 1995 scores 0. Similarity 0.95 with the wrong year scores 0.95. The
        // highest positive score wins.
        return (0 until minOf(resultados.length(), 8)).map { resultados.getJSONObject(it) }
            .map { o ->
                val parecido = Busqueda.parecido(ejemplo.titulo,
                    o.optString("title").ifEmpty { o.optString("name") },
                    o.optString("original_title").ifEmpty { o.optString("original_name") })
                val anio = o.optString("release_date").ifEmpty { o.optString("first_air_date") }
                    .take(4).toIntOrNull()
                // A year missing on either side counts as a match, and a one-year gap is accepted.
                val cuadra = ejemplo.anio == null || anio == null || abs(anio - ejemplo.anio) <= 1
                o to when {
                    parecido >= 0.8 && cuadra -> 1 + parecido
                    parecido >= 0.9 -> parecido
                    else -> 0.0
                }
            }
            .filter { it.second > 0.0 }
            .maxByOrNull { it.second }
            ?.first?.put("media_type", tipo)
    }

    /**
     * Returns the TMDB keyword id for a theme, using the cache first.
     */
    internal suspend fun temaId(tema: String): Long? {
        val clave = tema.lowercase(Locale.ROOT)
        temasId[clave]?.let { return it }
        val r = Tmdb.pedir("search/keyword", arrayOf("query" to tema), null) ?: return null
        val resultados = r.optJSONArray("results") ?: return null
        val lista = (0 until resultados.length()).map { resultados.getJSONObject(it) }
        // An exact name match, ignoring case, is preferred; otherwise the first hit is taken.
        val o = lista.firstOrNull { it.optString("name").equals(tema, ignoreCase = true) } ?: lista.firstOrNull()
        // Missing or non-positive ids give null and are not cached.
        val id = o?.optLong("id")?.takeIf { it > 0L }
        if (id != null) temasId[clave] = id
        return id
    }

    /**
     * Entries that are not objects or have empty titles are skipped before take(n), so n counts
     * valid examples only. Years outside 1870..2100 become null, and any type other than
     * "pelicula" becomes "serie".
     */
    private fun ejemplosDe(a: JSONArray?, n: Int): List<Ejemplo> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            val titulo = o.optString("titulo").trim()
            if (titulo.isEmpty()) return@mapNotNull null
            val anio = o.optInt("año", 0).takeIf { it in 1870..2100 }
            Ejemplo(titulo, anio, if (o.optString("tipo") == "pelicula") "pelicula" else "serie")
        }.take(n)
    }

    /** El objeto JSON de la respuesta, aunque venga con texto alrededor. */
    private fun json(s: String): JSONObject {
        // Cuts from the first '{' to the last '}', so a reply wrapped in prose or code fences
        // still parses. A missing or malformed object becomes Fallo(NO_JSON).
        val desde = s.indexOf('{')
        val hasta = s.lastIndexOf('}')
        if (desde < 0 || hasta <= desde) throw Fallo(NO_JSON)
        return try {
            JSONObject(s.substring(desde, hasta + 1))
        } catch (e: Exception) {
            throw Fallo(NO_JSON)
        }
    }

    /**
     * Sends one chat request to the given model and returns the message text, or throws FalloDe
     * with a status code and a message the user can read.
     */
    internal suspend fun unaVez(proveedor: Proveedor, modelo: String, sistema: String, usuario: String): String {
        val cuerpo = JSONObject().put("model", modelo).put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", sistema))
            .put(JSONObject().put("role", "user").put("content", usuario)))
        // For this one provider id the body also carries max_tokens of 1024.
        if (proveedor.id == "claude") cuerpo.put("max_tokens", 1024)
        val peticion = Request.Builder()
            .url(base() + "/chat/completions")
            .post(cuerpo.toString().toRequestBody("application/json".toMediaType()))
        clave()?.let { peticion.header("Authorization", "Bearer $it") }
        if (proveedor.id == "openrouter") peticion.header("X-Title", "PlayerStream")
        // Cancellation is rethrown unchanged so coroutine cancellation still works. Any other
        // exception, including a timeout, becomes FalloDe(RED, SIN_RED) after the message is
        // logged through ReglasRed.sinClaves.
        val (codigo, texto) = try {
            pedir(peticion.build())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PlayerStream", "Buscar con IA: ${proveedor.nombre}: ${e.javaClass.simpleName} " +
                ReglasRed.sinClaves(e.message?.take(120) ?: "", clave()))
            throw FalloDe(RED, SIN_RED)
        }
        // For a 2xx status, the text is read from choices[0].message.content; a missing or empty
        // value throws FalloDe(0, VACIA).
        if (codigo in 200..299) {
            val contenido = runCatching {
                JSONObject(texto).optJSONArray("choices")?.optJSONObject(0)
                    ?.optJSONObject("message")?.optString("content")
            }.getOrNull()
            return contenido?.ifEmpty { null } ?: throw FalloDe(0, VACIA)
        }
        // An error body may be an object or an array whose first element is the object. The
        // message is looked for under "error" or at the top level, and it is only logged.
        val error = runCatching { JSONObject(texto) }.getOrNull()
            ?: runCatching { JSONArray(texto).optJSONObject(0) }.getOrNull()
        val mensaje = (error?.optJSONObject("error")?.optString("message") ?: error?.optString("message"))
            ?.trim()?.ifEmpty { null }
        Log.w("PlayerStream", "Buscar con IA: ${proveedor.nombre} · $modelo: HTTP $codigo " +
            ReglasRed.sinClaves(mensaje?.take(200) ?: "", clave()))
        // The status picks the user-facing message, so a 404 for model "x" reads SIN_MODELO with x
        // in place of {}.
        throw FalloDe(codigo, when (codigo) {
            401, 403 -> CLAVE_MAL
            429 -> SIN_CUPO
            404 -> SIN_MODELO.replace("{}", modelo)
            500, 502, 503, 504 -> SATURADO
            else -> "HTTP $codigo"
        })
    }

    /** Código HTTP y cuerpo de la respuesta; se cancela la llamada si se cancela la corrutina. */
    private suspend fun pedir(peticion: Request): Pair<Int, String> = suspendCancellableCoroutine { cont ->
        val call = red.newCall(peticion)
        // Cancelling the coroutine cancels the HTTP call too.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            // The body is read inside use so the response is closed; a failure while reading
            // resumes with the exception.
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { cont.resume(it.code to it.body?.string().orEmpty()) }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                }
            }
        })
    }

    /**
     * When built by ejemplosDe, tipo is always "pelicula" or "serie".
     */
    class Ejemplo(val titulo: String, val anio: Int?, val tipo: String)

    /**
     * tipo is "serie", "pelicula" or "ambos"; an empty titulo means there is no title to search.
     */
    class Entendido(
        val esTitulo: Boolean,
        val tipo: String,
        val generos: List<String>,
        val temas: List<String>,
        val desde: Int?,
        val hasta: Int?,
        val pais: String?,
        val idioma: String?,
        val resumen: String,
        val titulo: String = "",
        val ejemplos: List<Ejemplo> = emptyList(),
    )

    class Fallo(mensaje: String) : Exception(mensaje)

    /**
     * codigo holds the HTTP status, RED for network failures, or 0 for an empty answer.
     */
    class FalloDe(val codigo: Int, mensaje: String) : Exception(mensaje)

    /**
     * Mutable state of one description search, changed by paginas, sacar and tanda; Resultado.mas
     * runs tandas one at a time under its mutex.
     */
    class Pesca(
        val frase: String,
        val e: Entendido,
        val tipos: List<String>,
        val filtros: Map<String, Map<String, Any>>,
    ) {
        /**
         * Volatile because hayMas reads it without taking the mutex that guards the tandas.
         */
        @Volatile
        var acabada = false
        /**
         * The last page requested, shared by every type in filtros.
         */
        var pagina = 0
        var sinPaginas = false
        var tandas = 0
        /**
         * The type/id keys of every item already queued or shown, so nothing is added twice.
         */
        val conocidos = HashSet<String>()
        val pendientes = ArrayDeque<JSONObject>()
    }

    /**
     * The results shown so far; without a Pesca, as for title answers, it never offers more.
     */
    class Resultado(inicial: List<JSONObject>, val resumen: String, private val pesca: Pesca? = null) {
        /**
         * Guarded by synchronized; lista returns a copy, so readers never see a list being
         * changed.
         */
        private val todas = ArrayList(inicial)
        /**
         * Serializes mas calls so two tandas never change the same Pesca at once; a waiting caller
         * then sees the updated state.
         */
        private val turno = Mutex()

        val hayMas: Boolean
            get() = pesca != null && !pesca.acabada

        val lista: List<JSONObject>
            get() = synchronized(todas) { todas.toList() }

        /** Una tanda más, de una en una. */
        suspend fun mas(): List<JSONObject> = turno.withLock {
            // A local copy so the null check lets the compiler treat it as non-null.
            val p = pesca
            if (p == null || p.acabada) {
                emptyList()
            } else {
                // The current snapshot gives tanda the titles already shown.
                val nuevas = BuscarConIa.tanda(p, lista)
                synchronized(todas) { todas.addAll(nuevas) }
                nuevas
            }
        }
    }
}
