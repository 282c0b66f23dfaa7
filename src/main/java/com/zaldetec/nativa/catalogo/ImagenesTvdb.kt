package com.zaldetec.nativa.catalogo

import android.content.Context

import com.zaldetec.nativa.addons.local.LocalFichas
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Pieza
import com.zaldetec.nativa.datos.Recorte
import com.zaldetec.nativa.datos.RecorteFichas

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Imágenes de TheTVDB con la clave de la app: carteles y fondos por obra, guardados en un
 * TSV de la caché.
 *
 *  - Sin TMDB libre o sin clave de la app → no hace nada (salvo las claves con id propio
 *    de TVDB, que solo piden la clave).
 *  - La obra se ubica en TVDB por sus ids externos (Libre, "Wikidata"), por
 *    /search/remoteid con el IMDb o con el id de TMDB, o directo con un id propio negativo.
 *    Se espera como mucho 5 s a que la caché esté cargada.
 */
object ImagenesTvdb {

    private const val ARCHIVO = "tvdb_imagenes.tsv"

    private val sabido = ConcurrentHashMap<String, DeTvdb>()
    private val enCurso = ConcurrentHashMap<String, Mutex>()
    /**
     * Completed once, by cargar().
     */
    private val listo = CompletableDeferred<Unit>()
    @Volatile private var sucio = false
    @Volatile private var archivo: File? = null

    /** IMDb → ("serie"/"pelicula" → id de TVDB), una consulta por id de IMDb. */
    private val deImdbSabido = ConcurrentHashMap<String, Map<String, Int>>()

    /**
     * Seconds, the same unit as DeTvdb.cuando.
     */
    private fun ahora() = System.currentTimeMillis() / 1000

    // ----------------------------------------------------------- activación

    /** TMDB libre y clave de la app de TVDB. */
    val activo: Boolean get() = Tmdb.esLibre && Tvdb.hayClaveDeLaApp

    /** Las claves con id propio de TVDB solo necesitan la clave de la app; las demás, [activo]. */
    fun activoPara(id: String): Boolean =
        if (soloTvdb(id) > 0) Tvdb.hayClaveDeLaApp else activo

    /** Todas las obras sabidas con fondo, como (fondo, título, id). */
    fun fondos(): List<Triple<String, String, String>> {
        // This needs the full activation, even for keys with a TVDB id of their own.
        if (!activo) return emptyList()
        val out = ArrayList<Triple<String, String, String>>()
        for ((id, t) in sabido) { val f = t.fondo ?: continue; out += Triple(f, t.titulo, id) }
        return out
    }

    fun cargar(context: Context) {
        try {
            val f = File(context.cacheDir, ARCHIVO).also { archivo = it }
            if (f.exists()) {
                // 60 days × 86 400 s = 5 184 000 s. Older lines are dropped and counted.
                val vieja = ahora() - 60 * 86_400L
                var viejas = 0
                f.forEachLine {
                    val (id, t) = ElegirTvdb.deLinea(it) ?: return@forEachLine
                    // Entries already in memory win over the file, because de() can run before
                    // loading ends once its 5 s wait has passed.
                    if (t.cuando > vieja) sabido.putIfAbsent(id, t) else viejas++
                }
                if (viejas > 0) sucio = true   // se limpia físicamente en el próximo guardar
                Log.i("PlayerStream", "TVDB (app): ${sabido.size} obras sabidas" +
                    if (viejas > 0) " ($viejas viejas fuera)" else "")
            }
            // Las obras guardadas en el archivo local de fichas, si no estaban ya.
            LocalFichas.lineasTvdb().forEach { l ->
                val (id, t) = ElegirTvdb.deLinea(l) ?: return@forEach
                // Lines from the local fichas file only fill gaps and never replace an entry
                // already held.
                sabido.putIfAbsent(id, t)
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "TVDB (app): caché rota (${e.javaClass.simpleName})")
        } finally {
            // Completed even when loading throws, so de() never waits the full 5 s for a cache
            // that failed to load.
            listo.complete(Unit)
        }
    }

    // --------------------------------------------------------- la consulta

    /** Las imágenes de la obra [clave], una búsqueda por obra a la vez. [titulo] se guarda
     *  con la entrada. */
    suspend fun de(clave: String, titulo: String = ""): DeTvdb {
        if (!activoPara(clave)) return DeTvdb.NADA
        // Espera a que cargar() termine, como mucho 5 s.
        withTimeoutOrNull(5_000) { listo.await() }
        // The language is read once, so the cache checks and the search agree on it. An entry
        // stored under another language is not current.
        val idioma = idioma()
        vigenteEnCache(clave, idioma, titulo)?.let { return it }

        val mutex = enCurso.getOrPut(clave) { Mutex() }
        mutex.withLock {
            // Checked again under the lock: another caller may have finished the same search while
            // this one waited.
            vigenteEnCache(clave, idioma, titulo)?.let { return it }
            var res: DeTvdb? = null   // null = error: no se guarda, se reintenta después
            try {
                res = withContext(Dispatchers.Default) { buscar(clave, titulo, idioma) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PlayerStream", "TVDB (app) $clave: ${e.javaClass.simpleName}")
            }
            // Only a result is stored. A null result means an error and is retried on a later
            // call. A "not found" result is a DeTvdb with id 0, and it is stored.
            res?.let {
                sabido[clave] = it
                sucio = true      // queda en la memoria; al disco con guardar()
            }
            // Si falló, lo que se sabía con imágenes, o nada.
            return res ?: sabido[clave]?.takeIf { it.hay } ?: DeTvdb.NADA
        }
    }

    private fun vigenteEnCache(clave: String, idioma: String, titulo: String): DeTvdb? {
        val ya = sabido[clave]?.takeIf { it.vigente(ahora(), idioma) } ?: return null
        // El título recién aprendido se pega a la entrada para que llegue al disco.
        if (titulo.isNotEmpty() && ya.titulo.isEmpty()) {
            sabido[clave] = ya.copy(titulo = titulo)
            sucio = true
        }
        return ya
    }

    /** El id de TVDB de un IMDb ("ttN"), como ("serie"/"pelicula", id). Con [tipo] se busca
     *  solo ese; si no, primero serie y después película. */
    suspend fun deImdb(imdb: String, tipo: String? = null): Pair<String, Int>? {
        if (!Tvdb.hayClaveDeLaApp) return null
        // Only "tt" followed by 5 to 10 digits is accepted. Anything else returns null without a
        // request.
        if (!Regex("tt\\d{5,10}").matches(imdb)) return null
        val mapa = deImdbSabido[imdb] ?: run {
            // A failed request is not cached. An answer with no matches is cached as an empty map,
            // so that IMDb id is never queried again.
            val remoto = Tvdb.deLaApp.pedir("/search/remoteid/$imdb") ?: return null
            val arr = remoto.optJSONArray("data") ?: JSONArray()
            val m = HashMap<String, Int>()
            for (i in 0 until arr.length()) {
                for ((campo, nombre) in listOf("series" to "serie", "movie" to "pelicula")) {
                    val id = arr.optJSONObject(i)?.optJSONObject(campo)?.optInt("id")
                        ?.takeIf { it > 0 } ?: continue
                    // Only the first hit of each kind is kept.
                    m.putIfAbsent(nombre, id)
                }
            }
            deImdbSabido[imdb] = m
            m
        }
        // Any value other than "serie" or "pelicula", null included, tries series first and then
        // movies.
        val tipos = if (tipo != "pelicula" && tipo != "serie") listOf("serie", "pelicula")
            else listOfNotNull(tipo)
        for (t in tipos) {
            val id = mapa[t] ?: continue
            return t to id
        }
        return null
    }

    private suspend fun buscar(clave: String, titulo: String, idioma: String): DeTvdb? {
        val esPeli = clave.startsWith("movie/")
        val raw = clave.substringAfter('/')
        // "movie/123" gives 123 and "tv/-5" gives -5, which becomes TVDB id 5. A non-numeric key
        // returns null, which counts as an error, so nothing is stored.
        val valor = raw.toIntOrNull() ?: return null
        // Id propio (negativo): directo al de TVDB. Si no, los ids externos de la Libre.
        val (imdb, tvdbId) = if (valor < 0) null to -valor
            else (Libre.idsExternos(if (esPeli) "pelicula" else "serie", valor) ?: return null)
        val ahora = ahora()
        if (tvdbId != null) {
            // A failed query aborts the whole search with null, so nothing is stored and the
            // search is retried later.
            val data = datosDe(esPeli, tvdbId) ?: return null
            if (data.length() > 0) return armar(clave, tvdbId, data, idioma, ahora, titulo, "Wikidata")
            // un id que ya no existe en TVDB: se deja caer a la búsqueda por remoteid
        }
        // Por remoteid con el IMDb y con el id de TMDB: hasta 3 candidatas por origen; las
        // halladas por el id de TMDB se confirman contra sus remoteIds.
        val orígenes = listOfNotNull(imdb, valor.toString())
        for (origen in orígenes) {
            // Hits for the bare TMDB number count only if that work lists the same number under a
            // TMDB source.
            val porRemoto = origen == valor.toString()
            // A failed remoteid request aborts the whole search with null, even when an earlier
            // origin was already tried.
            val remoto = Tvdb.deLaApp.pedir("/search/remoteid/$origen") ?: return null
            val candidatos = remoto.optJSONArray("data")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.optJSONObject(i)?.optJSONObject(if (esPeli) "movie" else "series")
                        ?: return@mapNotNull null
                    // Ids of 0 or less are dropped. Duplicates are removed before keeping the
                    // first 3.
                    obj.optInt("id").takeIf { it > 0 }
                }.distinct().take(3)
            } ?: continue
            for (id in candidatos) {
                val data = datosDe(esPeli, id) ?: return null
                if (data.length() == 0) continue
                if (porRemoto) {
                    val es = esDeTmdb(esPeli, id, data, valor) ?: return null
                    if (!es) continue
                }
                return armar(clave, id, data, idioma, ahora, titulo,
                    if (porRemoto) "TMDB" else "IMDb")
            }
        }
        Log.i("PlayerStream", "TVDB (app): $clave no está")
        // Id 0 with the current time records a miss, so the same key is not searched again while
        // the entry stays current.
        return DeTvdb(0, ahora, idioma, titulo = titulo)   // "no está": se guarda sin imágenes
    }

    /** Los datos de la obra (/extended en películas, /artworks en series): vacío si no vino
     *  "data", null si la consulta falló. */
    private suspend fun datosDe(esPeli: Boolean, id: Int): JSONObject? {
        val ruta = if (esPeli) "/movies/$id/extended" else "/series/$id/artworks"
        val respuesta = Tvdb.deLaApp.pedir(ruta) ?: return null
        return respuesta.optJSONObject("data") ?: JSONObject()
    }

    /** ¿La obra [id] de TVDB lleva [tmdbRemoto] entre sus remoteIds de TMDB? A las series sin
     *  remoteIds se les piden con /extended; null si esa consulta falla. */
    private suspend fun esDeTmdb(esPeli: Boolean, id: Int, data: JSONObject,
                                  tmdbRemoto: Int): Boolean? {
        // Series come from /artworks and may lack remoteIds, so those are fetched with
        // /series/{id}/extended. A movie without remoteIds is rejected directly.
        val remotos = (data.optJSONArray("remoteIds")
            ?: if (esPeli) return false
               else (Tvdb.deLaApp.pedir("/series/$id/extended", "short" to "true") ?: return null)
                   .optJSONObject("data")?.optJSONArray("remoteIds") ?: return false)
        for (i in 0 until remotos.length()) {
            val r = remotos.optJSONObject(i) ?: continue
            // The source name is matched case-insensitively, and the id is compared as text.
            if (r.optString("sourceName").contains("themoviedb", true) &&
                r.optString("id") == tmdbRemoto.toString()) return true
        }
        return false
    }

    private fun armar(clave: String, tvdbId: Int, data: JSONObject, idioma: String,
                       ahora: Long, titulo: String, donde: String): DeTvdb {
        val artworks = data.optJSONArray("artworks")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val obj = arr.optJSONObject(i) ?: return@mapNotNull null
                // Artworks without an image are skipped.
                val img = Tvdb.foto(obj.texto("image")) ?: return@mapNotNull null
                ArteTvdb(obj.optInt("type"), obj.texto("language"),
                         obj.optDouble("score", 0.0),
                         img, Tvdb.foto(obj.texto("thumbnail")))
            }
        }.orEmpty()
        val mejorCartel = ElegirTvdb.cartel(artworks, idioma)
        val mejorFondo = ElegirTvdb.fondo(artworks, idioma)
        // The main image stands in for a missing poster, and each thumbnail falls back to its full
        // image.
        val principal = Tvdb.foto(data.texto("image"))   // la imagen principal, por si no hubo cartel
        val t = DeTvdb(
            tvdbId, ahora, idioma,
            mejorCartel?.imagen ?: principal,
            mejorCartel?.miniatura ?: (mejorCartel?.imagen ?: principal),
            mejorFondo?.imagen,
            mejorFondo?.miniatura ?: mejorFondo?.imagen,
            titulo,
        )
        Log.i("PlayerStream", "TVDB (app): $clave → $tvdbId por $donde " +
            "(${artworks.size} imágenes; cartel ${mejorCartel?.idioma ?: if (mejorCartel != null) "sin texto" else if (principal != null) "el principal" else "—"}, fondo ${mejorFondo?.idioma ?: if (mejorFondo != null) "sin texto" else "—"})")
        return t
    }

    /** El idioma de TVDB que corresponde al de TMDB. */
    private fun idioma() = Tvdb.idiomaDe(Tmdb.idiomaCorto)

    /** El valor de un campo salvo los centinelas: faltante, null explícito o vacío. */
    private fun JSONObject.texto(campo: String): String? =
        if (isNull(campo)) null else optString(campo).ifEmpty { null }

    /** ¿La entrada ya no vale para ahora y el idioma actual? */
    fun viejo(t: DeTvdb) = !t.vigente(ahora(), idioma())

    /** La entrada guardada (con o sin imagen), si la clave está activa. */
    fun yaSabido(clave: String): DeTvdb? =
        if (activoPara(clave)) sabido[clave] else null

    /** Entradas de prueba: [n] películas viejas sin imágenes. */
    fun llenarDePrueba(n: Int) {
        val ahora = ahora()
        for (i in 0 until n) {
            // Ids start at 900 000 000. Each entry is 1 728 000 s (20 days) old, plus i seconds,
            // so later ones are older.
            sabido["movie/${900_000_000 + i}"] =
                DeTvdb(0, ahora - 1_728_000L - i, "spa", titulo = "Prueba $i")
        }
        sucio = true
    }

    // ----------------------------------------------------------------- disco

    /** Recorte por tope: con más de 20000 obras se sacan las más viejas, protegiendo las
     *  obras de inicio y las protegidas de otros. */
    fun recortar(): Int {
        // With 20 000 entries or fewer nothing is trimmed.
        if (sabido.size <= 20_000) return 0
        val protegidas = HashSet<String>().apply {
            // If either protected set fails to load, it counts as empty.
            val deInicio = try { Tmdb.deInicio() } catch (e: Exception) { emptySet() }
            val deOtros = try { Tmdb.protegidasDeOtros() } catch (e: Exception) { emptySet() }
            (deInicio + deOtros).mapNotNullTo(this) { RecorteFichas.raiz(it) }
        }
        val piezas = sabido.map { (id, t) -> Pieza(id, t.cuando, 1L) }
        val borrar = Recorte.elegir(piezas, protegidas, 20_000, Long.MAX_VALUE)
        borrar.forEach { sabido.remove(it) }
        if (borrar.isNotEmpty()) {
            sucio = true
            Log.i("PlayerStream", "TVDB (app): ${borrar.size} obras viejas fuera (tope 20000)")
        }
        return borrar.size
    }

    /** Solo si algo cambió: recorta por tope, escribe al lado y renombra, así una escritura
     *  a medias no se come la caché. */
    @Synchronized
    fun guardar() {
        if (!sucio) return
        // The file is only known after cargar(). Before that nothing is written and the dirty flag
        // stays set.
        val f = archivo ?: return
        // Trimming comes before clearing the flag, because recortar() sets it when it removes
        // entries.
        recortar()
        // Cleared before writing, so a change made while the file is being written marks the cache
        // dirty again and leads to another save. If the write throws, the flag stays cleared until
        // the next change.
        sucio = false
        val tmp = File(f.parentFile, "$ARCHIVO.tmp")
        try {
            tmp.bufferedWriter().use { w ->
                for ((id, t) in sabido) w.appendLine(ElegirTvdb.aLinea(id, t))
            }
            // Where the rename cannot replace an existing file, the old cache is deleted and the
            // rename tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        } catch (e: Exception) { /* se vuelve a intentar con el próximo cambio */ }
    }

    /** La línea de la caché de una obra con imágenes, para el archivo local de fichas; null
     *  si no hay nada que valga la pena conservar. */
    fun linea(id: String): String? {
        val t = sabido[id] ?: return null
        // Entries without images are never copied to the fichas file.
        return if (t.hay) ElegirTvdb.aLinea(id, t) else null
    }

    fun limpiarAlDia(): Int {
        val borradas = recortar()
        guardar()
        return borradas
    }

    /** El id propio de TVDB en claves como "movie/-123" o "-123"; 0 si no lo es. */
    fun soloTvdb(clave: String?): Int =
        Regex("""^(?:(?:movie|tv)/)?-(\d+)(?::|/|$)""").find(clave.orEmpty())
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0
}
