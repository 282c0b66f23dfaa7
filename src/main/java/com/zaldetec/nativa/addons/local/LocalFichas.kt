package com.zaldetec.nativa.addons.local

import android.content.Context
import com.zaldetec.nativa.catalogo.ImagenesTvdb
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.datos.Seguro
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject

/** Guarda en el teléfono las fichas y las imágenes de la Biblioteca, para verlas sin conexión. */
object LocalFichas {
    // Cuánto vale lo guardado antes de repasarlo: 3 días, en segundos.
    private const val DURA = 259_200L
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val alcance = CoroutineScope(Seguro + SupervisorJob() + Dispatchers.IO)

    /** Los guardados se hacen uno a uno. */
    private val cerrojo = Mutex()

    private val red = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    private var carpeta: File? = null
    private var imagenes: File? = null
    private var obras = JSONObject()
    /**
     * This is a concurrent set because respuesta and guardarImagen use it without taking any lock.
     */
    private val guardadas = ConcurrentHashMap.newKeySet<String>()

    private fun archivo(): File? = carpeta?.let { File(it, "fichas.json") }
    private fun ficheroDe(clave: String): File? = imagenes?.let { File(it, "$clave.img") }

    /** La misma clave la usan la respuesta y la descarga: que coincida siempre
     *  cualquiera que sea el tamaño pedido. */
    private fun claveDe(url: String): String {
        // The size segment of a TMDB image path is dropped, so ".../t/p/w500/abc.jpg" and
        // ".../t/p/original/abc.jpg" both hash "tmdb:abc.jpg" and share one file. Other URLs are
        // hashed whole.
        val ruta = Regex("^https?://" + Regex.escape(Tmdb.SERVIDOR_IMAGENES.substringAfter("://")) + "/t/p/[^/]+/(.+)$").find(url)?.groupValues?.get(1)
        val base = if (ruta != null) "tmdb:$ruta" else url
        val hash = MessageDigest.getInstance("SHA-1").digest(base.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    /** Prepara las fichas guardadas (o vacías al primer uso). */
    fun iniciar(context: Context) {
        carpeta = File(context.filesDir, "local").apply { mkdirs() }
        val dirImg = File(context.filesDir, "local/imagenes").apply { mkdirs() }
        imagenes = dirImg
        obras = try {
            // A missing file starts with empty fichas. An unreadable file is handled below.
            archivo()?.takeIf { it.exists() }?.let { JSONObject(String(it.readBytes(), Charsets.UTF_8)) } ?: JSONObject()
        } catch (e: Exception) {
            Log.w("PlayerStream", "Local: fichas guardadas rotas (${e.javaClass.simpleName})")
            JSONObject()  // si está rota, empezamos de cero y se vuelve a llenar
        }
        // "abc.img" gives the key "abc".
        dirImg.listFiles()?.forEach { guardadas.add(it.name.substringBeforeLast(".")) }
        if (obras.length() > 0) {
            val resumen = obras.keys().asSequence().joinToString { k ->
                val ficha = obras.optJSONObject(k)?.optJSONObject("fichas")
                val n = ficha?.length() ?: 0
                val peli = deTexto(ficha?.opt(k))
                val estado = if (peli?.has("overview") == true) "con sinopsis" else "SIN su ficha"
                "$k ($n fichas, $estado)"
            }
            Log.i("PlayerStream", "Local: guardado para verlo sin conexión: $resumen; ${guardadas.size} imágenes")
        }
    }

    /** Cuánto pesa lo guardado (fichas + imágenes). */
    fun ocupado(): Long {
        val f = archivo()?.length() ?: 0L
        val d = imagenes?.listFiles()?.sumOf { it.length() } ?: 0L
        return f + d
    }

    /** Repasa lo guardado de todas las obras de la biblioteca y luego tira lo que sobra. */
    fun alDia() {
        alcance.launch {
            // Several library entries, such as one per episode, can share a work, so each work is
            // saved only once.
            Local.lista.map { it.tipo to it.tmdb }.distinct().forEach {
                // A failure for one work does not stop the rest, and the cleanup still runs.
                runCatching { guardar(it.first, it.second) }
            }
            quitarLoQueSobra()
        }
    }

    /** Lo guardado para una ficha concreta, o nada si no hay. */
    @Synchronized
    fun ficha(clave: String): JSONObject? {
        val obra = obras.optJSONObject(clave) ?: return null
        return deTexto(obra.optJSONObject("fichas")?.opt(clave))
    }

    /** Todas las fichas guardadas, como texto y por clave: la caché de TMDB las toma sin red. */
    @Synchronized
    fun crudas(): Map<String, String> {
        val out = HashMap<String, String>()
        for (k in obras.keys()) {
            val f = obras.optJSONObject(k)?.optJSONObject("fichas") ?: continue
            for (c in f.keys()) f.opt(c)?.let { v -> out[c] = v as? String ?: v.toString() }
        }
        return out
    }

    /** Las líneas de TVDB guardadas de cada obra. */
    @Synchronized
    fun lineasTvdb(): List<String> = obras.keys().asSequence().mapNotNull { k ->
            obras.optJSONObject(k)?.optString("tvdb")?.takeIf { it.isNotEmpty() }
    }.toList()

    /** Las fichas pueden venir como objeto o como texto JSON. */
    private fun deTexto(valor: Any?): JSONObject? = when (valor) {
        is JSONObject -> valor
        is String -> runCatching { JSONObject(valor) }.getOrNull()
        else -> null
    }

    /** Guarda lo de una obra: su ficha y sus imágenes. */
    suspend fun guardar(tipo: String, tmdb: String, forzar: Boolean = false) = cerrojo.withLock {
        val obra = if (tipo == "pelicula") "movie" else "tv"
        val clave = "$obra/$tmdb"
        // This is read under the object's monitor, which ficha, lineasTvdb and quitarLoQueSobra
        // also hold, so obras is not read while they change it.
        val previa = synchronized(this) { obras.optJSONObject(clave) }
        // Si lo guardado aún vale y tiene imágenes, no se repite (salvo que se fuerce).
        if (!forzar && previa != null && System.currentTimeMillis() / 1000 - previa.optLong("cuando") < DURA &&
            (previa.optJSONArray("imagenes")?.length() ?: 0) > 0
        ) return@withLock
        val ficha = Tmdb.traer(clave) ?: return@withLock
        Tmdb.logo(clave)
        // Las temporadas que la biblioteca tiene de esta obra: de esas se guardan también los fotogramas.
        val temporadasVistas = Local.lista.filter { it.tipo == tipo && it.tmdb == tmdb }.mapNotNull { it.temporada }.toSet()

        val titulo = ficha.optString("title").ifEmpty { ficha.optString("name") }
        // Buscamos en TVDB más carteles y fondos.
        val tvdb = ImagenesTvdb.de(clave, titulo)

        val urls = mutableListOf<String?>(
            Tmdb.imagen(ficha.optString("poster_path").takeIf { it.isNotEmpty() }, "w500", true),
            Tmdb.imagen(ficha.optString("backdrop_path").takeIf { it.isNotEmpty() }, "w1280", true),
            // El logo del título
            Tmdb.guardado("logo:$clave")?.optString("ruta")?.takeIf { it.isNotEmpty() }
                ?.let { Tmdb.imagen(it, "w500", true) },
        )
        // Mezclamos los de TVDB
        if (tvdb.hay) {
            urls += listOf(tvdb.cartel, tvdb.cartelPeque, tvdb.fondo, tvdb.fondoPeque)
        }

        // La línea de TVDB: la de ahora o, si no, la que ya teníamos.
        val linea = ImagenesTvdb.linea(clave) ?: previa?.optString("tvdb")?.takeIf { it.isNotEmpty() }

        // Las imágenes de cada temporada: todas las carátulas de temporada, y los fotogramas de
        // capítulo solo de las que están en la biblioteca.
        if (tipo == "serie") {
            val deTvdb = Tmdb.temporadasDeTvdb(tmdb)
            // The season list from TVDB is used first, then TMDB's "seasons". If neither exists,
            // no season images are saved.
            val temporadas = (deTvdb ?: ficha.optJSONArray("seasons")?.let { seasons ->
                    (0 until seasons.length()).mapNotNull { seasons.optJSONObject(it)?.optInt("season_number") }
                } ?: emptyList()
            )
            temporadas.distinct().forEach { n ->
                val vino = Tmdb.temporada(tmdb, n) ?: return@forEach
                urls += Tmdb.imagen(vino.optString("poster_path").takeIf { it.isNotEmpty() }, "w342", true)
                // Episode stills are fetched only for seasons that appear in the library.
                if (n in temporadasVistas) vino.optJSONArray("episodes")?.let { eps ->
                    for (i in 0 until eps.length()) {
                        urls += Tmdb.imagen(eps.optJSONObject(i)?.optString("still_path")?.takeIf { it.isNotEmpty() }, "w300", true)
                    }
                }
            }
        }

        val fichas = JSONObject()
        Tmdb.deLaObra(clave).forEach {
            // Values that fail to parse as JSON are skipped.
            runCatching { fichas.put(it.key, JSONObject(it.value)) }
        }

        // Descarga una a una.
        val recibidas = urls.filterNotNull().distinct().mapNotNull { guardarImagen(it) }
        // Las que ya teníamos siguen valiendo.
        val claves = recibidas + (previa?.optJSONArray("imagenes")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList())

        synchronized(this) {
            // Puede que mientras tanto la obra se haya quitado y ya no esté
            if (Local.lista.none { it.tipo == tipo && it.tmdb == tmdb }) return@synchronized

            // Lo que no vino ahora se queda como estaba
            previa?.optJSONObject("fichas")?.let { anterior ->
                anterior.keys().forEach { if (!fichas.has(it)) fichas.put(it, anterior.get(it)) }
            }
            val guardado = JSONObject()
                .put("cuando", System.currentTimeMillis() / 1000)
                .put("fichas", fichas)
                .put("imagenes", JSONArray(claves.distinct()))
            if (linea != null) guardado.put("tvdb", linea)
            obras.put(clave, guardado)
            grabar()
            Log.i("PlayerStream", "Local: guardado lo de $clave (${fichas.length()} fichas, ${recibidas.size} de ${urls.count { it != null }} imágenes)")
        }
    }

    /** Igual que guardar, pero en segundo plano y sin mirar si lo guardado sigue al día. */
    fun guardarLuego(tipo: String, tmdb: String) {
        // forzar bypasses the freshness check, and failures are swallowed.
        alcance.launch { runCatching { guardar(tipo, tmdb, forzar = true) } }
    }

    /**
     * Tira lo que sobra: lo de obras que ya se quitaron y las imágenes que nadie nombra ya.
     */
    @Synchronized
    fun quitarLoQueSobra() {
        val vigentes = Local.lista.map { (if (it.tipo == "pelicula") "movie" else "tv") + "/" + it.tmdb }.toSet()
        val fuera = obras.keys().asSequence().filter { it !in vigentes }.toList()
        // If no work has been removed, this returns early, so unnamed image files are only deleted
        // on a pass that drops at least one work.
        if (fuera.isEmpty()) return
        fuera.forEach { obras.remove(it) }
        // Solo se guarda lo que una obra de la biblioteca sigue nombrando.
        val nombradas = HashSet<String>()
        obras.keys().forEach { k ->
            val arr = obras.optJSONObject(k)?.optJSONArray("imagenes") ?: return@forEach
            for (i in 0 until arr.length()) nombradas.add(arr.optString(i))
        }
        // The set is copied to a list first, so entries can be removed from it while iterating.
        // Image files are only deleted when no save is running, so a save's new images stay.
        if (cerrojo.tryLock()) try {
            guardadas.toList().forEach { k ->
                if (k !in nombradas) { ficheroDe(k)?.delete(); guardadas.remove(k) }
            }
        } finally { cerrojo.unlock() }
        grabar()
        Log.i("PlayerStream", "Local: fuera lo guardado de ${fuera.size} obra(s) que ya no están")
    }

    // Se escribe a un archivo aparte y se renombra, para no dejar el bueno a medias.
    private fun grabar() {
        val f = archivo() ?: return
        val aux = File(f.parentFile, "fichas.json.tmp")
        aux.writeBytes(obras.toString().toByteArray())
        // renameTo can fail when the target already exists, so the old file is deleted and the
        // rename tried again.
        if (!aux.renameTo(f)) { f.delete(); aux.renameTo(f) }
    }

    /** Baja una imagen y la guarda; devuelve su clave, o nada si no se pudo. */
    private fun guardarImagen(url: String): String? {
        if (url.isEmpty() || !url.startsWith("http")) return null
        val clave = claveDe(url)
        // An image counts as present only if its key is known and its file still exists. Otherwise
        // it is downloaded again.
        if (clave in guardadas && ficheroDe(clave)?.exists() == true) return clave
        return try {
            val req = Request.Builder().url(url).header("User-Agent", "PlayerStream/0.1 (reproductor multimedia)").build()
            red.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    Log.w("PlayerStream", "Local: imagen sin guardar (${r.code}, ${r.request.url.host})"); return null
                }
                val bytes = r.body?.bytes() ?: return null
                // An empty body counts as a failure, so no zero-length file is ever saved.
                if (bytes.isEmpty()) return null
                val f = ficheroDe(clave) ?: return null
                val aux = File(f.parentFile, "${f.name}.tmp")
                aux.writeBytes(bytes)
                if (!aux.renameTo(f)) { f.delete(); aux.renameTo(f) }
                // The key is added only after the file is in place under its final name.
                guardadas.add(clave)
                clave
            }
        } catch (e: Exception) {
            Log.w("PlayerStream", "Local: imagen sin guardar (${e.javaClass.simpleName})")
            null
        }
    }

    /** Si ya la tenemos, se lo damos nosotros.*/
    fun respuesta(peticion: Request): Response? {
        // Only GET requests are answered from disk. When nothing is saved, this returns at once
        // without hashing.
        if (guardadas.isEmpty() || peticion.method != "GET") return null
        val clave = claveDe(peticion.url.toString()).takeIf { it in guardadas } ?: return null
        val fichero = ficheroDe(clave)
        // A key whose file has gone missing is forgotten, and the request goes to the network.
        if (fichero == null || !fichero.exists()) { guardadas.remove(clave); return null }
        val bytes = runCatching { fichero.readBytes() }.getOrElse { return null }
        val tipo = when {
            // The type is read from the first bytes of the file. PNG starts with 0x89 'P', WebP
            // carries "WE" at bytes 8 and 9, and a '<' in the first two bytes is served as SVG.
            // Anything else is served as JPEG.
            bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
            bytes.size > 12 && bytes[8] == 'W'.code.toByte() && bytes[9] == 'E'.code.toByte() -> "image/webp"
            bytes.size > 5 && (bytes[0] == '<'.code.toByte() || bytes[1] == '<'.code.toByte()) -> "image/svg+xml"
            else -> "image/jpeg"
        }
        return Response.Builder()
            .request(peticion)
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .header("Content-Type", tipo)
            .body(bytes.toResponseBody(tipo.toMediaType()))
            .build()
    }
}
