/*
 * Keeps one gzip-compressed JSON catalog per source in the app's cache folder and merges them into
 * shared snapshots of titles, pending titles, a per-key index, episode maps and per-source
 * signatures. recargarYa builds every snapshot from local collections and then publishes them, so
 * readers swap whole references rather than seeing partial state. Each file is parsed by a
 * streaming reader, and if that fails, by a full JSON tree. Per-source filters decide which titles
 * are shown and which are still pending. The snapshots feed lookups, signature-based change
 * detection, filtered and sorted sources, and a daily recommendation list saved per profile.
 * iniciar must run before any call that touches files.
 */
package com.zaldetec.nativa.addons

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.catalogo.Fuente
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguro
import com.zaldetec.nativa.datos.textoONulo
import com.zaldetec.nativa.telegram.Bots
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * El catálogo de los dedicados y el de cada servidor añadido.
 */
object Dedicados {
    /**
     * A title released within this many days goes to the "new" queue in colaDeHoy. An older title
     * also needs a rating of at least 7.0.
     */
    private const val ESTRENO_DIAS = 365
    /**
     * A title needs both this rating and VOTOS_MINIMOS votes to enter a daily queue. When no TMDB
     * sheet exists, the vote count defaults to 15, which passes.
     */
    private const val NOTA_MINIMA = 6.0
    /**
     * recomendadas alternates a movie and a series until the list reaches this length.
     */
    private const val RECOMENDADAS = 10
    private const val TOPE_CATALOGO = 256L * 1024 * 1024
    private const val VOTOS_MINIMOS = 15

    /**
     * Uses a 10 s connect timeout and a 120 s read timeout. It is internal, so other code in the
     * module can share it.
     */
    internal val red: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
    /**
     * Replaced as a whole on each reload. A reader should take the reference once so it works on
     * one consistent list.
     */
    @Volatile var titulos: List<TituloDed> = emptyList(); private set
    /**
     * Holds titles whose status is still open: Servidor.sinSaber for servers, or the bot's
     * sinMirar for bots. They are kept out of titulos and index, but fuente() includes them.
     */
    @Volatile var sinSaber: List<TituloDed> = emptyList(); private set
    /**
     * Maps a source url to the value from firma. A source that failed to load has no entry, so
     * firmaDe returns 0 for it.
     */
    @Volatile private var firmas: Map<String, Int> = emptyMap()
    /**
     * Set to true at the end of the first completed reload and never reset. esperarCarga polls it.
     */
    @Volatile var cargados: Boolean = false; private set

    /**
     * Built by porClaveDe from titulos. Backs tengo and de.
     */
    @Volatile private var porClave: Map<String, List<TituloDed>> = emptyMap()
    /**
     * Maps a series key to its seasons and their episode numbers, merged across all sources that
     * are not license-blocked.
     */
    @Volatile var episodios: Map<String, Map<Int, Set<Int>>> = emptyMap(); private set
    /**
     * This Compose state is incremented after each reload. firmaDe reads it, so composables that
     * use signatures recompose.
     */
    var version by mutableIntStateOf(0); private set

    /**
     * Caches parsed results per url with a stamp of mtime and length. An unchanged file is not
     * parsed again.
     */
    private val leidos = ConcurrentHashMap<String, Triple<String, List<TituloDed>, Map<String, Map<Int, Set<Int>>>>>()
    /**
     * Lock object that runs reloads one at a time.
     */
    private val recargando = Any()
    private lateinit var carpeta: File

    /**
     * Must be called before archivo, recargar or guardarCatalogo, because they all need carpeta.
     */
    fun iniciar(c: Context) {
        carpeta = File(c.cacheDir, "addons").apply { mkdirs() }
    }

    @Volatile private var recargaPedida: Job? = null

    /**
     * Debounces reloads. Each call cancels the pending job and schedules a new one 1.5 s later, so
     * a burst of calls gives one reload. Before iniciar, it does nothing.
     */
    fun recargarLuego() {
        if (!::carpeta.isInitialized) return
        recargaPedida?.cancel()
        recargaPedida = CoroutineScope(Dispatchers.IO + Seguro.atrapar).launch {
            delay(1500)
            recargar()
        }
    }

    /**
     * Blocks the caller until any running reload has finished, then reloads on the caller's
     * thread.
     */
    fun recargar() = synchronized(recargando) { recargarYa() }

    private fun recargarYa() {
        val todos = mutableListOf<TituloDed>()
        val pendientes = mutableListOf<TituloDed>()
        val firmasNuevas = mutableMapOf<String, Int>()
        val capsPorBot = HashMap<String, Map<Int, Set<Int>>>()
        // Active addons come first, then bot urls. titulos keeps this source order.
        val origenes = (Addons.activos().map { it.url } + Bots.urls())
        origenes.forEach { url ->
            val f = archivo(url)
            // A source with no downloaded file is skipped without logging.
            if (!f.exists()) return@forEach
            try {
                // The stamp is the modification time in millis, then '|', then the byte length.
                // Any rewrite that changes either value forces a new parse.
                val sello = "${f.lastModified()}|${f.length()}"
                val previo = leidos[url]
                val (catalogo, caps) = if (previo != null && previo.first == sello) previo.second to previo.third
                                       else leer(f, url).also { leidos[url] = Triple(sello, it.first, it.second) }
                // A license-blocked server adds no titles, no pending titles and no episodes. It
                // still gets a signature, computed from two empty lists.
                val bloqueadoPorLicencia = Servidor.es(url) && Servidor.bloqueadoPorLicencia(url) != null
                val bot = if (Bots.es(url)) Bots.filtro(url) else null
                // The visible titles are chosen this way: servers filter by Servidor.cumple, bots
                // by their filter, and other addons take the whole catalog.
                val mios = when {
                    bloqueadoPorLicencia -> emptyList()
                    Servidor.es(url) -> catalogo.filter { Servidor.cumple(url, it.clave) }
                    bot == null -> catalogo
                    else -> catalogo.filter { bot.cumple(it.clave) }
                }
                val sinSaber = when {
                    bloqueadoPorLicencia -> emptyList()
                    Servidor.es(url) -> catalogo.filter { Servidor.sinSaber(url, it.clave) }
                    bot == null -> emptyList()
                    else -> sinMirarDeBot(catalogo) { bot.sinMirar(it) }
                }
                todos += mios
                pendientes += sinSaber
                if (!bloqueadoPorLicencia) juntarEpisodios(capsPorBot, caps)
                firmasNuevas[url] = firma(mios, sinSaber)
            } catch (e: Exception) {
                Log.w("PlayerStream", "Catálogo de ${Addons.sitio(url)}: ${e.javaClass.simpleName}")
            }
        }
        // Publishes the new snapshots one field at a time. version is bumped after firmas is
        // replaced, and cargados is set last.
        titulos = todos
        sinSaber = pendientes
        porClave = porClaveDe(todos)
        episodios = capsPorBot
        firmas = firmasNuevas
        version++
        cargados = true
        Log.i("PlayerStream", "Catálogos de los dedicados: ${todos.size} títulos, ${porClave.size} distintos, ${todos.count { it.hay4k }} en 4K, ${capsPorBot.size} series con capítulos, ${pendientes.size} sin saber aún")
    }

    /**
     * Parses the catalog with a streaming reader. Any exception, including a file that is not
     * gzip, falls back to leerArbol. An exception there reaches recargarYa's catch.
     */
    internal fun leer(f: File, url: String): Pair<List<TituloDed>, Map<String, Map<Int, Set<Int>>>> = try {
        JsonReader(InputStreamReader(gzipDe(BufferedInputStream(FileInputStream(f), 65536)), Charsets.UTF_8)).use { r ->
            fun valor(lector: JsonReader): String? = when (lector.peek()) {
                JsonToken.NULL -> { lector.nextNull(); null }
                JsonToken.STRING, JsonToken.NUMBER -> lector.nextString()
                JsonToken.BOOLEAN -> lector.nextBoolean().toString()
                else -> { lector.skipValue(); null }
            }

            // A negative index means the column is missing, and it reads as "".
            fun s(fila: Array<String?>, n: Int): String = if (n < 0) "" else fila[n] ?: ""

            // Comparte una sola instancia por texto repetido (fechas, "ultimo")
            fun unico(vistos: HashMap<String, String>, texto: String): String =
                if (texto.isEmpty()) "" else vistos.getOrPut(texto) { texto }

            // Rows are kept raw until the reader finishes, because "campos" may come after
            // "titulos" in the object.
            val filas = ArrayList<Array<String?>>()
            val eps = HashMap<String, Map<Int, Set<Int>>>()
            // One growable buffer is reused for every season. It doubles when full, from 64 to 128
            // and so on.
            var buf = IntArray(64)
            r.beginObject()
            var campos: ArrayList<String>? = null
            while (r.hasNext()) {
                when (r.nextName()) {
                    "campos" -> {
                        val lista = ArrayList<String>()
                        campos = lista
                        r.beginArray()
                        while (r.hasNext()) lista.add(valor(r) ?: "")
                        r.endArray()
                    }
                    "titulos" -> {
                        r.beginArray()
                        while (r.hasNext()) {
                            // Entries in "titulos" that are not arrays are skipped.
                            if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); continue }
                            val fila = ArrayList<String?>(16)
                            r.beginArray()
                            while (r.hasNext()) fila.add(valor(r))
                            r.endArray()
                            filas.add(fila.toTypedArray())
                        }
                        r.endArray()
                    }
                    "episodios" -> {
                        r.beginObject()
                        while (r.hasNext()) {
                            val serie = r.nextName()
                            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                            val temporadas = HashMap<Int, Set<Int>>()
                            r.beginObject()
                            while (r.hasNext()) {
                                // A season name that is not numeric becomes season 0.
                                val temporada = r.nextName().toIntOrNull() ?: 0
                                if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); continue }
                                r.beginArray()
                                var n = 0
                                while (r.hasNext()) {
                                    // Values that are not numeric are dropped. Numbers are
                                    // truncated, so 3.7 becomes episode 3.
                                    val numero = valor(r)?.toDoubleOrNull() ?: continue
                                    if (n == buf.size) buf = buf.copyOf(n * 2)
                                    buf[n++] = numero.toInt()
                                }
                                r.endArray()
                                // Only the first n entries of buf belong to this season. The next
                                // season overwrites buf.
                                temporadas[temporada] = Enteros.de(buf, n)
                            }
                            r.endObject()
                            eps[serie] = Temporadas.de(temporadas)
                        }
                        r.endObject()
                    }
                    else -> r.skipValue()
                }
            }
            r.endObject()
            // Without "campos" no row can be mapped, so the parsed episodes are dropped too.
            val cs = campos ?: return@use Pair(emptyList<TituloDed>(), emptyMap<String, Map<Int, Set<Int>>>())

            // Returns the column position by name, or -1 when the name is absent.
            fun i(nombre: String) = cs.indexOf(nombre)

            val iTipo = i("tipo")
            val iTmdb = i("tmdb")
            val iTitulo = i("titulo")
            val iFecha = i("fecha")
            val iPoster = i("poster")
            val iFondo = i("fondo")
            val iGenero = i("genero")
            val iRating = i("rating")
            val iHay4k = i("hay4k")
            val iUltimo = i("ultimo")
            val resultado = ArrayList<TituloDed>(filas.size)
            val textos = HashMap<String, String>()
            val generosDe = HashMap<String, List<String>>()
            for (fila in filas) {
                // A row whose length differs from the field list is dropped.
                if (fila.size != cs.size) continue
                var clave = s(fila, iTmdb)
                // Ids may arrive as floats, so "603.0" becomes "603".
                if (clave.endsWith(".0")) clave = clave.dropLast(2)
                if (!esNumeroDeObra(clave)) continue
                // Only "pelicula" and "serie" are accepted. Any other type skips the row.
                val tipo = when (s(fila, iTipo)) {
                    "pelicula" -> "pelicula"
                    "serie" -> "serie"
                    else -> continue
                }
                // For example, "7,5/10" becomes "7,5", then "7.5", then 7.5. Text that cannot be
                // parsed becomes 0.0.
                val nota = s(fila, iRating).substringBefore('/').replace(',', '.').toDoubleOrNull() ?: 0.0
                val titulo = s(fila, iTitulo)
                val fecha = unico(textos, s(fila, iFecha))
                val cartel = s(fila, iPoster).takeIf { it.isNotEmpty() }
                val fondo = s(fila, iFondo).takeIf { it.isNotEmpty() }
                // The raw text is split on '#' and blank parts are dropped, so "Drama##Crimen"
                // gives [Drama, Crimen]. Rows with identical text share one list.
                val generos = generosDe.getOrPut(s(fila, iGenero)) {
                    s(fila, iGenero).split('#').filter { !it.isBlank() }
                }
                val hay = s(fila, iHay4k)
                // Only "1" or "true" mark a 4K copy. A JSON true reaches this point as "true".
                val hay4k = hay == "1" || hay == "true"
                val ultimo = unico(textos, s(fila, iUltimo))
                // The seventh argument is always empty for titles read here.
                resultado.add(TituloDed(tipo, clave, titulo, fecha, cartel, fondo, "", generos, nota, hay4k, ultimo, url))
            }
            Pair(resultado, eps)
        }
    } catch (e: Exception) {
        Log.w("PlayerStream", "Catálogo de ${Addons.sitio(url)} al vuelo: ${e.javaClass.simpleName}; con el árbol")
        leerArbol(f, url)
    }

    /**
     * Applies the same row rules with org.json on the whole decompressed text in memory. Texts and
     * genre lists are not shared between rows.
     */
    private fun leerArbol(f: File, url: String): Pair<List<TituloDed>, Map<String, Map<Int, Set<Int>>>> {
        val texto = gzipDe(f.inputStream().buffered()).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val raiz = JSONObject(texto)
        val camposJson = raiz.optJSONArray("campos") ?: return Pair(emptyList(), emptyMap())
        val campos = (0 until camposJson.length()).map { camposJson.optString(it) }

        fun i(nombre: String) = campos.indexOf(nombre)

        // A null value or a missing column reads as "".
        fun s(fila: JSONArray, n: Int): String = if (n >= 0 && !fila.isNull(n)) fila.optString(n) else ""

        val iTipo = i("tipo")
        val iTmdb = i("tmdb")
        val iTitulo = i("titulo")
        val iFecha = i("fecha")
        val iPoster = i("poster")
        val iFondo = i("fondo")
        val iGenero = i("genero")
        val iRating = i("rating")
        val iHay4k = i("hay4k")
        val iUltimo = i("ultimo")
        val filas = raiz.optJSONArray("titulos") ?: JSONArray()
        val lista = ArrayList<TituloDed>(filas.length())
        for (k in 0 until filas.length()) {
            val fila = filas.optJSONArray(k)
            if (fila == null || fila.length() != campos.size) continue
            // When the column is missing, optString(-1) gives "". esNumeroDeObra then rejects the
            // row.
            var clave = fila.optString(iTmdb)
            if (clave.endsWith(".0")) clave = clave.dropLast(2)
            if (!esNumeroDeObra(clave)) continue
            // A missing column or any other type skips the row.
            val tipo = fila.optString(iTipo).takeIf { it == "pelicula" || it == "serie" } ?: continue
            val nota = s(fila, iRating).substringBefore('/').replace(',', '.').toDoubleOrNull() ?: 0.0
            val titulo = s(fila, iTitulo)
            val fecha = s(fila, iFecha)
            val cartel = s(fila, iPoster).takeIf { it.isNotEmpty() }
            val fondo = s(fila, iFondo).takeIf { it.isNotEmpty() }
            val generos = s(fila, iGenero).split('#').filter { !it.isBlank() }
            val hay = s(fila, iHay4k)
            val hay4k = hay == "1" || hay == "true"
            val ultimo = s(fila, iUltimo)
            lista.add(TituloDed(tipo, clave, titulo, fecha, cartel, fondo, "", generos, nota, hay4k, ultimo, url))
        }
        val eps = HashMap<String, Map<Int, Set<Int>>>()
        val episodiosJson = raiz.optJSONObject("episodios")
        if (episodiosJson != null) {
            for (serie in episodiosJson.keys()) {
                val temporadas = episodiosJson.optJSONObject(serie) ?: continue
                // A season name that is not numeric becomes 0, and if names collide the later one
                // wins. A season value that is not an array gives an empty set. optInt turns
                // non-numbers into 0.
                eps[serie] = Temporadas.de(temporadas.keys().asSequence().associate { t ->
                    val capitulos = temporadas.optJSONArray(t)
                    (t.toIntOrNull() ?: 0) to (capitulos?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }
                        ?: emptySet())
                })
            }
        }
        return Pair(lista, eps)
    }

    /**
     * Accepts an optional leading minus followed only by digits. "-12" passes, while "", "-" and
     * "12a" fail.
     */
    private fun esNumeroDeObra(texto: String): Boolean {
        val cifras = texto.removePrefix("-")
        return cifras.isNotEmpty() && cifras.all { it.isDigit() }
    }

    /**
     * If the stream is not gzip, the constructor throws. The input is closed before rethrowing so
     * the file handle is released.
     */
    private fun gzipDe(entrada: InputStream): GZIPInputStream =
        try { GZIPInputStream(entrada) } catch (e: Exception) { entrada.close(); throw e }

    /**
     * Merges episodes as a union per season. Existing {1:{1,2}} plus new {1:{2,3}, 2:{1}} gives
     * {1:{1,2,3}, 2:{1}}.
     */
    internal fun juntarEpisodios(destino: HashMap<String, Map<Int, Set<Int>>>, nuevos: Map<String, Map<Int, Set<Int>>>) {
        for ((serie, temporadas) in nuevos) {
            val previas = destino[serie]
            destino[serie] = if (previas == null) temporadas else Temporadas.de(
                (previas.keys + temporadas.keys).associateWith { n ->
                    (previas[n] ?: emptySet()) + (temporadas[n] ?: emptySet())
                })
        }
    }

    /**
     * Sums per-title hashes, so the order of rows does not change the result. Pending titles hash
     * fewer fields. 0 means "no signature" to firmaDe, so a total of 0 is reported as 1.
     */
    internal fun firma(mios: List<TituloDed>, sinSaber: List<TituloDed>): Int {
        var deMios = 0
        for (t in mios) deMios += listOf(t.clave, t.titulo, t.fecha, t.nota, t.ultimo, t.hay4k, t.generos).hashCode()
        var deSinSaber = 0
        for (t in sinSaber) deSinSaber += listOf(t.clave, t.titulo, t.fecha, t.nota, t.ultimo).hashCode()
        val total = listOf(mios.size, deMios, sinSaber.size, deSinSaber).hashCode()
        return if (total == 0) 1 else total
    }

    /**
     * Keeps keys in first-seen order. A value is a bare title until a second title with the same
     * key appears, so single keys allocate no list.
     */
    internal fun porClaveDe(lista: List<TituloDed>): Map<String, List<TituloDed>> {
        // Un título suelto se guarda tal cual y solo se envuelve en lista al final
        val mapa = LinkedHashMap<String, Any>(lista.size * 4 / 3 + 1)
        for (t in lista) {
            when (val previo = mapa[t.clave]) {
                null -> mapa[t.clave] = t
                is TituloDed -> mapa[t.clave] = ArrayList<TituloDed>(2).apply { add(previo); add(t) }
                else -> @Suppress("UNCHECKED_CAST") (previo as ArrayList<TituloDed>).add(t)
            }
        }
        for (entrada in mapa.entries) {
            val valor = entrada.value
            // Single titles are wrapped in a one-item list, and grown lists are trimmed.
            entrada.setValue(if (valor is TituloDed) listOf(valor) else (valor as ArrayList<*>).also { it.trimToSize() })
        }
        @Suppress("UNCHECKED_CAST")
        return mapa as Map<String, List<TituloDed>>
    }

    internal fun sinMirarDeBot(lista: List<TituloDed>, sinMirar: (String) -> Boolean): List<TituloDed> =
        lista.filter { sinMirar(it.clave) }

    /**
     * True when any loaded source offers this key in its visible titles.
     */
    fun tengo(clave: String) = porClave.containsKey(clave)

    /**
     * Ranks the titles of one type for the given day. The result is cached under "tipo|day" and
     * reused while titulos is still the same instance.
     */
    private fun colaDeHoy(tipo: String, hoy: LocalDate): List<TituloDed> {
        val cat = titulos
        val cacheKey = "$tipo|$hoy"
        // Compares by identity, because a reload assigns a new list and must invalidate the cache.
        colasHechas[cacheKey]?.let { hit -> if (hit.first === cat) return hit.second }
        val vistas = HashSet<String>()
        val nuevas = ArrayList<Pair<Double, TituloDed>>()
        val antiguas = ArrayList<Pair<Double, TituloDed>>()
        cat.forEach { t ->
            if (t.tipo != tipo || !vistas.add(t.clave)) return@forEach
            val ficha = Tmdb.ficha(t.clave)
            // Prefers the TMDB backdrop and falls back to the catalog background. A title with
            // neither image is excluded.
            val portada = ficha?.optString("backdrop_path")?.takeIf { it.isNotEmpty() }
                ?: t.fondo
            if (portada == null) return@forEach
            val nota = ficha?.optDouble("vote_average", t.nota) ?: t.nota
            val votos = ficha?.optInt("vote_count", 15) ?: 15
            if (nota < NOTA_MINIMA || votos < VOTOS_MINIMOS) return@forEach
            val fecha = try { LocalDate.parse(t.fecha.take(10)) } catch (_: Exception) { null }
            if (fecha == null || fecha > hoy) return@forEach
            val dias = ChronoUnit.DAYS.between(fecha, hoy)
            if (dias <= ESTRENO_DIAS)
                // For example, a release 73 days old with a fiable score of 7.0 scores (1 - 0.2) *
                // 1.5 + 7.0 = 8.2. Newer releases get up to 1.5 extra.
                nuevas += (1 - dias / 365.0) * 1.5 + fiable(nota, votos) to t
            else if (nota >= 7.0)
                // Older titles need a rating of at least 7.0, and they are ranked after every new
                // release.
                antiguas += fiable(nota, votos) to t
        }
        val cola = (nuevas.sortedByDescending { it.first }.map { it.second } +
                    antiguas.sortedByDescending { it.first }.map { it.second })
        val resultado = ArrayList(cola)
        // Removes cached queues from any other day.
        colasHechas.keys.removeAll { !it.endsWith("|$hoy") }
        colasHechas[cacheKey] = cat to resultado
        return resultado
    }

    /**
     * Maps "tipo|day" to the titulos snapshot used and the queue built from it.
     */
    private val colasHechas = ConcurrentHashMap<String, Pair<List<TituloDed>, List<TituloDed>>>()

    /**
     * The saved list is keyed by profile. On the same day with the same tipo, it is reused when
     * its keys still resolve, or before the catalogs load. Otherwise a new list is built from the
     * daily queues, minus watched titles, and saved.
     */
    fun recomendadas(tipo: String): List<Pair<Obra, String>> {
        val hoy = LocalDate.now()
        val clave = "recomendadas_" + (Perfiles.actual?.id ?: "?")
        val guardado = Datos.leer(clave)
        val indice = titulos.associateBy { it.clave }
        if (guardado.optString("dia") == hoy.toString() && guardado.optString("tipo") == tipo) {
            val viejas = guardado.optJSONArray("claves")
                ?.let { (0 until it.length()).map { i -> it.optString(i) } } ?: emptyList()
            val fijas = viejas.mapNotNull { indice[it] }.distinctBy { it.clave }
            // A saved list is reused only if every saved key still resolves. Before the first
            // load, a partial match is also accepted.
            if (fijas.isNotEmpty() && (!cargados || fijas.size == viejas.toSet().size)) {
                // A save without "obras" is rewritten, so the before-load path below can use it
                // later.
                if (!guardado.has("obras")) guardarRecomendadas(clave, hoy, tipo, fijas)
                return fijas.map { it.obra() to etiqueta(it, hoy) }
            }
            // Before the catalogs load, the list is rebuilt from the stored works. Their genre
            // lists are empty and the fields that were not saved are zero.
            if (!cargados) guardado.optJSONArray("obras")?.let { a ->
                val colgadas = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { o -> Obra(o.optString("tipo"), o.optString("tmdb"),
                        o.optString("titulo"), o.textoONulo("cartel"), o.textoONulo("fondo"), o.optString("fecha"),
                        o.optDouble("nota", 0.0), 0, 0.0, o.optString("sinopsis"),
                        emptyList(), "") to o.optString("etiqueta") }
                if (colgadas.isNotEmpty()) return colgadas
            }
            // Reached with the same day and tipo but no titles. Returns an empty list without
            // touching the save.
            if (titulos.isEmpty()) return emptyList()
        }
        // Watched keys are the part of each progress key before ':'.
        val vistasClaves = Progreso.todo()
            .filter { it.second.visto }
            .map { it.first.substringBefore(':') }
            .toSet()
        val colas = listOf("pelicula", "serie").filter { tipo == "todo" || tipo == it }
            .associateWith { tp -> colaDeHoy(tp, hoy).filter { it.clave !in vistasClaves } }
        val mezclados = ArrayList<TituloDed>()
        val porCola = ArrayDeque(colas["pelicula"].orEmpty())
        val pendientes = ArrayDeque(colas["serie"].orEmpty())
        // Alternates movie and series. With 3 movies and 10 series, the result is m, s, m, s, m,
        // s, s, s, s, s.
        while (mezclados.size < RECOMENDADAS && (porCola.isNotEmpty() || pendientes.isNotEmpty())) {
            porCola.removeFirstOrNull()?.let(mezclados::add)
            if (mezclados.size < RECOMENDADAS) pendientes.removeFirstOrNull()?.let(mezclados::add)
        }
        // The list is saved even when empty.
        guardarRecomendadas(clave, hoy, tipo, mezclados)
        return mezclados.map { it.obra() to etiqueta(it, hoy) }
    }

    private fun guardarRecomendadas(clave: String, hoy: LocalDate, tipo: String, fijas: List<TituloDed>) {
        Datos.guardar(clave) {
            JSONObject().put("dia", hoy.toString()).put("tipo", tipo)
                .put("claves", JSONArray(fijas.map { it.clave }))
                .put("obras", JSONArray(fijas.map { t -> t.obra().let { o -> JSONObject()
                    .put("tipo", o.tipo).put("tmdb", o.tmdb).put("titulo", o.titulo)
                    .put("cartel", o.cartel ?: "").put("fondo", o.fondo ?: "")
                    .put("fecha", o.fecha).put("nota", o.nota).put("sinopsis", o.sinopsis)
                    .put("etiqueta", etiqueta(t, hoy)) } }))
        }
    }

    /**
     * A release date at most 120 days back is labelled "Estreno". Future dates, which give
     * negative days, are labelled the same way.
     */
    private fun etiqueta(t: TituloDed, hoy: LocalDate): String {
        val estreno = try { LocalDate.parse(t.fecha.take(10)) } catch (_: Exception) { null }
        return if (estreno != null && ChronoUnit.DAYS.between(estreno, hoy) <= 120L)
            "Estreno" else "Recomendada"
    }

    /**
     * Pulls the rating toward 6.5 with the weight of 300 votes. For example, 100 votes at 8.0 give
     * (800 + 1950) / 400 = 6.875.
     */
    private fun fiable(nota: Double, votos: Int) = (votos * nota + 300 * 6.5) / (votos + 300)

    /**
     * Only a "mio" catalog without a special mode has a signature. Every other catalog gets 0.
     */
    fun firmaDe(loTuyo: Catalogo): Int {
        if (loTuyo.fuente != "mio" || loTuyo.especial != null) return 0
        return firmaDe(loTuyo.filtros.addon)
    }

    fun firmaDe(origen: String?): Int {
        // The read is kept only to register a Compose dependency on version.
        version
        if (origen == null) return 0
        // Tries the exact url first, then the first source that Addons.mismo treats as the same.
        firmas[origen]?.let { return it }
        return (firmas.entries.firstOrNull { Addons.mismo(it.key, origen) }?.value) ?: 0
    }

    /**
     * Both snapshots are combined when this is called, so later reloads do not change the list
     * passed in.
     */
    fun fuente(loTuyo: Catalogo): Fuente =
        // Pending titles are included; FuenteDedicados hands them out in batches.
        FuenteDedicados(deLoTuyo(loTuyo, titulos + sinSaber))

    /**
     * Keeps titles from the catalog's addon and type ("ambas" means both), keeps the first title
     * per key, then applies genre, excluded-genre, year and rating filters before sorting.
     */
    internal fun deLoTuyo(loTuyo: Catalogo, lista: List<TituloDed>): List<TituloDed> {
        val filtros = loTuyo.filtros
        val elegidos = lista
            .filter { Addons.mismo(it.addon, filtros.addon) && (loTuyo.tipo == "ambas" || it.tipo == loTuyo.tipo) }
            .distinctBy { it.clave }
            .filter { t ->
                val anio = t.fecha.take(4).toIntOrNull()
                if (filtros.generos.isNotEmpty() && !Generos.casan(t.tipo, t.generoIds, filtros.generos, filtros.todos))
                    return@filter false
                if (filtros.sinGeneros.isNotEmpty() && Generos.casan(t.tipo, t.generoIds, filtros.sinGeneros, false))
                    return@filter false
                filtros.desde?.let { if (anio == null || anio < it) return@filter false }
                filtros.hasta?.let { if (anio == null || anio > it) return@filter false }
                // A rating filter of 0 or below disables the minimum.
                filtros.nota <= 0.0 || t.nota >= filtros.nota
            }
        // Every order is sorted ascending here. Unknown orders, including "destacadas", sort by
        // rating.
        val ordenada = when (loTuyo.orden) {
            "estreno" -> elegidos.sortedBy { it.fecha }
            "nota" -> elegidos.sortedBy { it.nota }
            "az" -> elegidos.sortedBy { it.titulo }
            "subidas" -> elegidos.sortedBy { it.ultimo }
            else -> elegidos.sortedBy { it.nota }
        }
        // "destacadas" y "subidas" van siempre de mayor a menor
        return if (loTuyo.asc && loTuyo.orden !in setOf("destacadas", "subidas")) ordenada else ordenada.reversed()
    }

    fun tiene(key: String) = archivo(key).exists()

    /**
     * Each source gets its own subfolder, named by nombreCarpeta.
     */
    internal fun archivo(url: String): File {
        val dir = File(carpeta, nombreCarpeta(url)).apply { mkdirs() }
        return File(dir, "catalogo.json.gz")
    }

    /** Trae el catálogo dedicado que el addon de [url] publica en [ruta] (Bajar.kt). */
    suspend fun bajar(url: String, ruta: String): Int = com.zaldetec.nativa.addons.bajar(url, ruta)

    /**
     * Polls every 50 ms until loading finishes or ms elapse. A timeout returns quietly.
     */
    suspend fun esperarCarga(ms: Long = 15_000) {
        val hasta = System.currentTimeMillis() + ms
        while (!cargados && System.currentTimeMillis() < hasta) delay(50)
    }

    /**
     * Returns every copy of the key across sources, or an empty list for an unknown key.
     */
    fun de(clave: String): List<TituloDed> = porClave[clave] ?: emptyList()

    @Throws(IOException::class)
    fun guardarCatalogo(key: String, texto: String) {
        val destino = archivo(key)
        val tmp = File(destino.parentFile, "catalogo.json.gz.tmp")
        tmp.outputStream().let { GZIPOutputStream(it) }.bufferedWriter().use { it.write(texto) }
        tmp.renameTo(destino)
        recargar()
    }

    @Throws(IOException::class)
    fun guardarCatalogo(key: String, catalogo: JSONObject) {
        guardarCatalogo(key, catalogo.toString())
    }

    /**
     * Returns the folder names for every source in all addon lists and all bots, not only the
     * active ones.
     */
    fun carpetasPuestas(): Set<String> {
        return (Addons.deTodasLasListas() + Bots.urlsDeTodos())
            .map { nombreCarpeta(it) }.toSet()
    }

    /**
     * Uses the first 12 hex characters of the SHA-1 of a stable key. Servers use
     * Servidor.claveEstable and others use Addons.normalizar, so keys that normalize alike share a
     * folder.
     */
    private fun nombreCarpeta(key: String): String =
        MessageDigest.getInstance("SHA-1").digest(
            (if (Servidor.es(key)) Servidor.claveEstable(key) else Addons.normalizar(key)).toByteArray()
        ).joinToString("") { "%02x".format(it) }.take(12)

    /**
     * Decompresses the file and skips whitespace and the UTF-8 byte-order-mark bytes. It is true
     * only if the next byte is '{'. Input that is not gzip, or any read error, gives false.
     */
    internal fun pareceCatalogo(f: File): Boolean = try {
        f.inputStream().buffered().let { gzipDe(it) }.use { s ->
            var b = s.read()
            while (b == ' '.code || b == '\n'.code || b == '\r'.code || b == '\t'.code ||
                   b == 0xEF || b == 0xBB || b == 0xBF) b = s.read()
            b == '{'.code
        }
    } catch (_: Exception) { false }
}
