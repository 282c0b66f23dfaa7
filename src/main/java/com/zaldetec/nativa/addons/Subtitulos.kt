package com.zaldetec.nativa.addons

import android.content.Context
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Limpieza
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.reproductor.Pista
import com.zaldetec.nativa.reproductor.SubFuera
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Búsqueda y descarga de subtítulos: se consultan en paralelo los addons de subtítulos que el
 * usuario tenga instalados y el de la app. Se baja uno a caché y se entrega al reproductor en UTF-8.
 */
object Subtitulos {

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Tamaño máximo de un subtítulo (nada sensato pesa más).
    private const val TOPE = 16 * 1024 * 1024

    // Carpeta de trabajo, fijada en iniciar().
    lateinit var carpeta: File

    fun iniciar(context: Context) {
        // This must run before bajar, since carpeta is lateinit.
        carpeta = (File(context.cacheDir, "subtitulos").apply { mkdirs() })
    }

    // Addon de subtítulos propio de la app, para que haya subtítulos aunque el usuario no instale
    // ninguno. Se consulta solo cuando el ajuste "subs_de_la_app" está encendido.
    val DE_LA_APP = listOf(
        AddonPuesto("https://opensubtitles-v3.strem.io/manifest.json", "OpenSubtitles"),
    )

    /** El de la app, salvo que ya lo tenga instalado (el suyo manda sobre el de serie). */
    private fun deLaApp(): List<AddonPuesto> {
        if (!Ajustes.si("subs_de_la_app", true)) return emptyList()
        // An addon the user installed on the same site replaces the app's one, so that host is
        // never queried twice.
        return DE_LA_APP.filter { app ->
            Addons.lista.none { Addons.sitio(it.url) == Addons.sitio(app.url) }
        }
    }

    /**
     * Busca subtítulos en todos los addons compatibles, en paralelo, y los agrupa por idioma.
     * [fichero]/[tamano] se pasan a los addons. Los de [idioma] van los primeros.
     */
    suspend fun de(
        tipo: String,
        id: String,
        temporada: Int?,
        episodio: Int?,
        fichero: String?,
        tamano: Long?,
        idioma: String?,
        /** Subtítulos ya resueltos por el servidor: entran los primeros, sin consultar addons. */
        extras: List<Triple<String, String, String>> = emptyList(),
    ): List<SubFuera> {
        val lista = Addons.conSubtitulos(if (tipo == "pelicula") "movie" else "series") + deLaApp()
        // Sin añadidos que sirvan subtítulos, no gastamos el resolver (una llamada de red más).
        if (lista.isEmpty() && extras.isEmpty()) return emptyList()

        // Un valor imdb alimenta a todos los addons: se resuelve una sola vez.
        val imdb = if (lista.isEmpty()) {
            null
        } else {
            // Any tipo other than "pelicula" is looked up as tv.
            val tipoTmdb = if (tipo == "pelicula") "movie" else "tv"
            Enlaces.imdbDe("$tipoTmdb/$id")
        }
        // With no IMDb id, only the server extras are returned.
        if (imdb == null && extras.isEmpty()) return emptyList()

        // En series se usa la numeración de IMDb si TMDb la da; si no, la misma.
        val (tempImdb, epImdb) = if (tipo == "serie" && temporada != null && episodio != null) {
            Tmdb.numeracionImdb(id, temporada, episodio) ?: (temporada to episodio)
        } else {
            temporada to episodio
        }

        val encontrados: List<Triple<String, String, String>> = if (imdb == null) emptyList() else coroutineScope {
            lista.map { puesto ->
                async {
                    // El de la app se firma con la marca de siempre, no con un host técnico raro.
                    val etiqueta = if (puesto in DE_LA_APP) puesto.nombre else Addons.nombre(puesto)
                    try {
                        Addons.subtitulos(
                            puesto.url, tipo, imdb, tempImdb, epImdb, fichero, tamano)
                            .map { Triple(it.first, it.second, etiqueta) }
                    } catch (e: Exception) {
                        // A failing addon is logged and adds nothing; the others still count.
                        Log.w("PlayerStream", "Subtítulos de ${Addons.sitio(puesto.url)}: ${e.message}")
                        emptyList()
                    }
                }
            }.awaitAll().flatten()
        }

        // Los ya resueltos van los primeros; se deduplican por enlace.
        val todos = extras + encontrados

        val vistos = HashSet<String>()
        val porIdioma = LinkedHashMap<String, MutableList<SubFuera>>()
        for ((url, lengua, nombre) in todos) {
            // The first occurrence of a URL wins, so server extras beat addon results for the same
            // link.
            if (!vistos.add(url)) continue
            // El idioma llega como nombre o como código (de 2 o 3 letras): se pasa al nombre.
            val idioma = when (val lower = lengua.lowercase()) {
                "" -> "Sin idioma"
                in setOf("spa", "es", "esp", "spn") -> "Español"
                in setOf("lat", "es-419", "es-mx", "spl", "ea") -> "Latino"
                else -> Pista.IDIOMAS[lower] ?: Pista.IDIOMAS[lower.take(3)]
                    ?: Pista.IDIOMAS[lower.take(2)] ?: lengua
            }
            val delIdioma = porIdioma.getOrPut(idioma) { mutableListOf() }
            // Tope de 8 por idioma.
            if (delIdioma.size < 8) {
                delIdioma.add(
                    SubFuera(
                        idioma = idioma,
                        texto = idioma + (if (Servidor.subForzado(url)) " · Forzados · " else " · ") + nombre,
                        url = url,
                        codigo = codigoDe(idioma),   // con lengua real si lo hay (ver codigoDe)
                        bajar = { bajar(url) ?: throw java.io.IOException("No se ha podido bajar el subtítulo.") },
                    ),
                )
            }
        }
        // El idioma del usuario va el primero; en total no pasan de 40.
        val deIdioma = idioma?.let { porIdioma.remove(it) } ?: emptyList()
        // The map is keyed by display name, so idioma only promotes a language when it matches
        // that name, e.g. "Español", not "es".
        return (deIdioma + porIdioma.values.flatten()).take(40)
    }

    /**
     * Baja un subtítulo a la carpeta de caché (o reutiliza el ya bajado) y lo devuelve como
     * archivo local en UTF-8.
     */
    suspend fun bajar(url: String): File? = withContext(Dispatchers.IO) {
        // The cache key is the first 20 hex characters (80 bits) of the SHA-1 of the URL. Lookup
        // is by prefix, so a hit works whatever extension was saved.
        val clave = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(20)
        val previo = carpeta.listFiles()?.firstOrNull { it.name.startsWith("$clave.") }
        if (previo != null) {
            // A reused file gets a fresh modification time, as if it had just been written.
            previo.setLastModified(System.currentTimeMillis())
            return@withContext previo
        }
        val esSub = Servidor.esSub(url)
        // Los subtítulos del servidor los baja el propio servidor.
        val bytes = try {
            if (esSub) {
                Servidor.subtitulo(url)
            } else {
                val req = Request.Builder().url(url).header("User-Agent", "AppDedicada").build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    // A missing body gives an empty array, which is later rejected by the blank
                    // check.
                    conTope(resp.body?.byteStream() ?: return@use ByteArray(0))
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown as-is, so the generic catch below does not turn
            // it into a download error.
            throw e
        } catch (e: FalloAddon) {
            error("No se ha podido bajar el subtítulo: ${e.message}")
        } catch (e: Exception) {
            error("No se ha podido bajar el subtítulo (${e.javaClass.simpleName}).")
        }
        // Algunos sirven el subtítulo comprimido (gzip o ZIP). Se descomprime y, en un ZIP,
        // se elige el primer subtítulo que haya dentro.
        var sufijo = url.substringBefore('?').substringAfterLast('.', "srt").lowercase()
        // Anything other than the four known formats, including a URL with no extension, is saved
        // as srt.
        if (sufijo !in setOf("srt", "vtt", "ass", "ssa")) sufijo = "srt"
        var crudo = bytes
        try {
            // These are the gzip magic bytes. They are checked before the ZIP test, so a gzipped
            // ZIP gets both layers unpacked.
            if (crudo.size > 2 && crudo[0] == 0x1f.toByte() && crudo[1] == 0x8b.toByte()) {
                crudo = conTope(GZIPInputStream(ByteArrayInputStream(crudo)))
            }
            if (crudo.size > 2 && crudo[0] == 'P'.code.toByte() && crudo[1] == 'K'.code.toByte()) {
                crudo = ZipInputStream(ByteArrayInputStream(crudo)).use { zip ->
                    var buena: ByteArray? = null
                    var entrada = zip.nextEntry
                    while (entrada != null && buena == null) {
                        val ext = entrada.name.substringAfterLast('.', "").lowercase()
                        if (!entrada.isDirectory && ext in setOf("srt", "vtt", "ass", "ssa")) {
                            // ZipInputStream reports end of stream at the end of the current
                            // entry, so this reads just that entry. The non-null result then stops
                            // the loop at the first match.
                            buena = conTope(zip)
                            sufijo = ext
                        }
                        entrada = zip.nextEntry
                    }
                    buena ?: error("El subtítulo está vacío o no se puede leer.")
                }
            }
        } catch (e: IllegalStateException) {
            // Errors raised by error() here (size cap, ZIP with no subtitle) keep their message.
            // Only other failures, such as a corrupt archive, fall to the generic branch.
            throw e
        } catch (e: Exception) {
            error("El subtítulo está vacío o no se puede leer.")
        }
        // Se pasa a UTF-8 (ver decodificar) y los saltos de línea CRLF y CR quedan como LF.
        val texto = decodificar(crudo).replace("\r\n", "\n").replace('\r', '\n')
        if (texto.isBlank()) error("El subtítulo está vacío o no se puede leer.")
        // Los subtítulos del servidor se guardan con la extensión que dice su contenido;
        // el resto, con la de la URL (o la de la entrada del ZIP).
        val sufFinal = if (esSub) formatoDe(texto) else sufijo
        val destino = File(carpeta, "$clave.$sufFinal")
        destino.writeText(texto, Charsets.UTF_8)
        Limpieza.subtitulosLuego()   // la carpeta no crece sin control
        destino
    }

    /** Formato real del texto: WebVTT, ASS o, si no, SRT. */
    internal fun formatoDe(texto: String): String {
        // The BOM and leading blanks are skipped so the header is seen. '\r' is not listed because
        // line endings are already LF by now.
        val inicio = texto.trimStart('\uFEFF', ' ', '\n', '\t')
        return when {
            inicio.startsWith("WEBVTT") -> "vtt"
            inicio.startsWith("[Script Info]", ignoreCase = true) -> "ass"
            else -> "srt"
        }
    }

    /**
     * Código de idioma del SUBTÍTULO (no del audio). "Español" es el castellano de España y
     * "Latino" el de Latinoamérica; las demás, por el nombre humano.
     */
    private fun codigoDe(idioma: String): String = when (idioma) {
        "Español" -> "es"
        "Latino" -> "es-419"
        else -> Pista.IDIOMAS.entries.firstOrNull { it.value == idioma && it.key.length == 2 }?.key ?: "und"
    }

    /**
     * Detecta el repertorio y lo pasa a texto. Se quita el BOM de UTF-8 si lo hay; si no es UTF-8
     * válido, se prueba Windows-1252 y, en último término, ISO-8859-1.
     */
    private fun decodificar(bytes: ByteArray): String {
        val sinBom = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) bytes.copyOfRange(3, bytes.size) else bytes
        // REPORT makes malformed UTF-8 throw instead of becoming U+FFFD, and that exception is
        // what triggers the fallbacks.
        val utf8 = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        return try { utf8.decode(ByteBuffer.wrap(sinBom)).toString() }
        catch (_: Exception) {
            // ISO-8859-1 maps every byte, so this last fallback always returns text.
            try { String(sinBom, Charset.forName("windows-1252")) }
            catch (_: Exception) { String(sinBom, Charsets.ISO_8859_1) }
        }
    }

    /** Lee el flujo hasta un tope (un subtítulo válido pesa siempre muy por debajo). */
    private fun conTope(flujo: InputStream): ByteArray {
        val salida = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = flujo.read(buf)
            if (n < 0) break
            salida.write(buf, 0, n)
            // The check runs after each write, so the buffer can pass TOPE by up to one 64 KiB
            // chunk before failing. Decompressed data goes through here too, so it is capped the
            // same way.
            if (salida.size() > TOPE) error("El subtítulo está vacío o no se puede leer.")
        }
        return salida.toByteArray()
    }
}
