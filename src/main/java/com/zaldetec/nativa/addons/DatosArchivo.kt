/*
 * Reads a video's picture size and audio tracks from the first bytes of its file and caches them
 * by file key. de reads over HTTP with Range requests, and deLector reads through a Lector; both
 * check sabidos first and then read the first CABEZA bytes. leerDatos picks a parser by the
 * leading bytes: mkv, mp4 (which may also read the file's tail), or CabecerasDeMas. apuntar stores
 * each result and can share it as a row of table TABLA, and llegan loads rows shared from other
 * devices into the same cache.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Sincro
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los datos de un vídeo leídos de su propio archivo (tamaño de imagen y pistas de audio): de las
 * cabeceras de un MKV o un MP4 y, para los demás, de [CabecerasDeMas]. Se guardan por la clave
 * del archivo y, si se puede, se comparten por la cuenta (tabla "archivos").
 */
object DatosArchivo {

    /** Ancho y alto del vídeo, y cada audio como (idioma, códec, canales). */
    class Datos(val ancho: Int, val alto: Int, val audios: List<Triple<String, String, String>>) {
        /**
         * Each audio is written as a three-element array, so a track with language "spa", codec
         * "aac" and "5.1" becomes ["spa","aac","5.1"].
         */
        fun json(): JSONObject = JSONObject().put("w", ancho).put("h", alto)
            .put("a", JSONArray(audios.map { JSONArray().put(it.first).put(it.second).put(it.third) }))

        companion object {
            // Missing fields read as 0 or empty strings, and entries of "a" that are not arrays
            // are dropped.
            fun deJson(o: JSONObject): Datos = Datos(o.optInt("w"), o.optInt("h"),
                (o.optJSONArray("a") ?: JSONArray()).let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONArray(it) }.map { Triple(it.optString(0), it.optString(1), it.optString(2)) }
                })
        }
    }

    /** Algo de lo que leer a trozos un archivo, y cómo soltarlo. */
    class Lector(val leer: suspend (Long, Int) -> ByteArray, val cerrar: suspend () -> Unit)

    private const val TABLA = "archivos"
    /**
     * 4 shl 20 is 4,194,304 bytes (4 MiB). It is both the size of the first read and the size of
     * the MP4 tail read.
     */
    private const val CABEZA = 4 shl 20

    /**
     * Shared by de, deLector and llegan, which may run on different threads, hence the concurrent
     * map.
     */
    private val sabidos = ConcurrentHashMap<String, Datos>()

    /** La etiqueta de resolución de un vídeo de [ancho] x [alto]. */
    fun resolucion(ancho: Int, alto: Int): String = when {
        // The upper tiers accept either dimension, so 1920x800 is "1080P" by its width. The lower
        // tiers look only at height, so 720x576 is "576P".
        ancho >= 3200 || alto >= 2000 -> "4K"
        ancho >= 1800 || alto >= 1000 -> "1080P"
        ancho >= 1200 || alto >= 700 -> "720P"
        alto >= 540 -> "576P"
        alto >= 440 -> "480P"
        alto >= 340 -> "360P"
        else -> "240P"
    }

    /** Los datos del archivo de una dirección web; null si no se pueden leer. */
    suspend fun de(url: String?, cabeceras: Map<String, String>, clave: String, compartible: Boolean): Datos? {
        // An empty key neither reads nor fills the cache, because apuntar also returns early on
        // it.
        if (clave.isNotEmpty()) sabidos[clave]?.let { return it }
        val u = url ?: return null
        return withContext(Dispatchers.IO) {
            // Stays -1 unless a response carries Content-Range. In that case the MP4 tail read in
            // leerDatos is never attempted.
            var total = -1L
            val leer: suspend (Long, Int) -> ByteArray = { desde, largo ->
                val req = Request.Builder().url(u).header("User-Agent", "AppDedicada")
                    .header("Range", "bytes=$desde-${desde + largo - 1}")
                cabeceras.forEach { (k, v) -> req.header(k, v) }
                Enlaces.red.newCall(req.build()).execute().use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    // For "bytes 0-4194303/734003200", the total becomes 734003200.
                    r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()?.let { total = it }
                    // A body longer than largo makes conTope throw, and that IOException is not
                    // caught here, so it reaches the caller of de. A missing body gives an empty
                    // array.
                    r.body?.byteStream()?.use { s -> Servidor.conTope(s, largo) } ?: ByteArray(0)
                }
            }
            // The Range header is inclusive, so (0, CABEZA) asks for "bytes=0-4194303".
            val cabeza = leer(0, CABEZA)
            leerDatos(cabeza, if (total > 0) total else -1L, leer)?.also { apuntar(clave, it, compartible) }
        }
    }

    /** Los datos del archivo que abre [abrir] (de [tamano] bytes); se suelta al acabar. */
    suspend fun deLector(clave: String, tamano: Long, compartible: Boolean, abrir: suspend () -> Lector): Datos? {
        if (clave.isNotEmpty()) sabidos[clave]?.let { return it }
        val lector = abrir()
        return try {
            // A file smaller than CABEZA is read whole. The finally block closes the lector even
            // when parsing throws.
            val cabeza = lector.leer(0, minOf(CABEZA.toLong(), tamano).toInt())
            leerDatos(cabeza, tamano, lector.leer)?.also { apuntar(clave, it, compartible) }
        } finally {
            lector.cerrar()
        }
    }

    /** Llegan de la cuenta los datos de otros archivos. */
    fun llegan(filas: List<JSONArray>) {
        for (fila in filas) {
            // Rows follow the layout apuntar writes: table, key, data, seconds. Rows without a key
            // or a data object are skipped, and later rows overwrite earlier ones.
            val clave = fila.optString(1).ifEmpty { null } ?: continue
            val valor = fila.optJSONObject(2) ?: continue
            sabidos[clave] = Datos.deJson(valor)
        }
    }

    private fun apuntar(clave: String, datos: Datos, compartible: Boolean) {
        if (clave.isEmpty()) return
        sabidos[clave] = datos
        // The row carries the table name, the key, the JSON from Datos.json and the current Unix
        // time in seconds.
        if (compartible) Sincro.compartir(listOf(
            JSONArray().put(TABLA).put(clave).put(datos.json()).put(System.currentTimeMillis() / 1000)))
    }

    /** Lo que dicen las cabeceras; un MP4 con su índice al final se lee también por la cola. */
    private suspend fun leerDatos(cabeza: ByteArray, total: Long, leer: suspend (Long, Int) -> ByteArray): Datos? {
        // These four leading bytes are the EBML magic that opens Matroska files. A file with
        // "ftyp" at bytes 4 to 7 is treated as MP4.
        if (cabeza.size >= 4 && cabeza[0] == 0x1A.toByte() && cabeza[1] == 0x45.toByte() &&
            cabeza[2] == 0xDF.toByte() && cabeza[3] == 0xA3.toByte()) return mkv(cabeza)
        if (cabeza.size >= 8 && String(cabeza, 4, 4, Charsets.ISO_8859_1) == "ftyp") {
            mp4(cabeza)?.let { return it }
            // With an unknown total (-1), or a file that fits in the head, there is nothing more
            // to read.
            if (total <= cabeza.size) return null
            // With a 700 MB file this reads the last 4 MiB. With a 5 MiB file it starts at 1 MiB,
            // so the length never exceeds CABEZA.
            val desde = maxOf(0L, total - CABEZA)
            return mp4(leer(desde, (total - desde).toInt()))
        }
        return CabecerasDeMas.leer(cabeza)?.let { Datos(it.ancho, it.alto, it.audios) }
    }

    /* ===================== MKV ===================== */

    private class Ebml(val b: ByteArray, var i: Int) {
        /**
         * The length comes from the position of the first set bit. For 0x1A the loop stops at
         * largo 4, and with the marker kept it reads 0x1A45DFA3. A first byte of 0 gives largo 9
         * and throws.
         */
        fun vint(quitarMarca: Boolean): Long {
            val primero = b[i].toInt() and 0xFF
            var largo = 1
            while (largo <= 8 && primero and (0x80 shr (largo - 1)) == 0) largo++
            if (largo > 8 || i + largo > b.size) throw IOException("EBML roto")
            // IDs keep the marker bit, but sizes drop it: 0x81 masked with 0xFF shr 1 gives size
            // 1.
            var v = (if (quitarMarca) primero and (0xFF shr largo) else primero).toLong()
            for (k in 1 until largo) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
            i += largo
            return v
        }
        /**
         * Reads n bytes as an unsigned big-endian number without moving i; the loop advances past
         * them.
         */
        fun entero(n: Int): Long { var v = 0L; for (k in 0 until n) v = (v shl 8) or (b[i + k].toLong() and 0xFF); return v }
    }

    private fun mkv(b: ByteArray): Datos? = try {
        var ancho = 0; var alto = 0
        val audios = ArrayList<Triple<String, String, String>>()
        // Se recorre entrando en Segment, Tracks y TrackEntry; lo demás se salta.
        val contenedores = setOf(0x18538067L, 0x1654AE6BL, 0xAEL, 0xE0L, 0xE1L)
        var pista = HashMap<Long, Any>()
        var finPista = -1
        val e = Ebml(b, 0)
        // A stored 0x83 value of 1 gives width and height, but only for the first such track. A
        // value of 2 adds an audio triple, taking 0x22B59D before 0x22B59C. For example "es-ES"
        // becomes "es" with "eng" as the default, and "A_AAC/MPEG2/LC" becomes "aac".
        fun cerrarPista() {
            when ((pista[0x83L] as? Long)?.toInt()) {
                1 -> if (ancho == 0) { ancho = ((pista[0xB0L] as? Long) ?: 0L).toInt(); alto = ((pista[0xBAL] as? Long) ?: 0L).toInt() }
                2 -> audios += Triple(
                    ((pista[0x22B59DL] ?: pista[0x22B59CL]) as? String)?.substringBefore('-')?.lowercase() ?: "eng",
                    (pista[0x86L] as? String)?.removePrefix("A_")?.substringBefore('/')?.lowercase() ?: "",
                    when (((pista[0x9FL] as? Long) ?: 0L).toInt()) { 0 -> ""; 1 -> "1.0"; 2 -> "2.0"; 6 -> "5.1"; 8 -> "7.1"; else -> "${pista[0x9FL]} canales" },
                )
            }
            pista = HashMap()
        }
        while (e.i < b.size - 2) {
            // finPista holds the end offset of the open TrackEntry, and the track is closed once
            // the cursor reaches it.
            if (finPista in 0..e.i) { cerrarPista(); finPista = -1 }
            val id = e.vint(false)
            val tam = e.vint(true)
            // A size with every value bit set means the size is unknown.
            val desconocido = tam >= 0x00FFFFFFFFFFFFFFL
            // A TrackEntry of unknown size gets no end offset, so it closes only at the next
            // TrackEntry or after the loop.
            if (id == 0xAEL) { if (finPista >= 0) cerrarPista(); finPista = if (desconocido) -1 else e.i + tam.toInt() }
            if (id in contenedores) continue
            if (id == 0x1A45DFA3L) { e.i += tam.toInt(); continue }
            if (id == 0x1F43B675L) break // los Cluster ya son datos
            // An element running past the buffer stops the walk, and the tracks already gathered
            // are kept.
            if (desconocido || e.i + tam > b.size) break
            val n = tam.toInt()
            when (id) {
                0x83L, 0xB0L, 0xBAL, 0x9FL -> pista[id] = e.entero(n)
                0x86L, 0x22B59CL, 0x22B59DL -> pista[id] = String(b, e.i, n, Charsets.UTF_8).trim('\u0000')
            }
            e.i += n
        }
        if (finPista >= 0 || pista.isNotEmpty()) cerrarPista()
        // Returns null when neither a size nor an audio track was found. Any out-of-range read
        // lands in the catch and also gives null.
        if (ancho == 0 && audios.isEmpty()) null else Datos(ancho, alto, audios)
    } catch (e: Exception) {
        null
    }

    /* ===================== MP4 ===================== */

    private fun ByteArray.u32(i: Int): Long = (0 until 4).fold(0L) { v, k -> (v shl 8) or (this[i + k].toLong() and 0xFF) }
    private fun ByteArray.u16(i: Int): Int = ((this[i].toInt() and 0xFF) shl 8) or (this[i + 1].toInt() and 0xFF)
    private fun ByteArray.tipo(i: Int) = String(this, i, 4, Charsets.ISO_8859_1)

    /** Las cajas hijas de [desde]..[hasta]: (tipo, dónde empiezan sus datos, dónde acaban). */
    private fun cajas(b: ByteArray, desde: Int, hasta: Int): List<Triple<String, Int, Int>> {
        val out = ArrayList<Triple<String, Int, Int>>()
        var i = desde
        while (i + 8 <= hasta) {
            // A size of 1 means a 64-bit size follows, with a 16-byte header. A size of 0 means
            // the box runs to hasta. A size of 0x18 at offset 100 gives data from 108 to 124.
            var tam = b.u32(i)
            var cab = 8
            if (tam == 1L && i + 16 <= hasta) { tam = (b.u32(i + 8) shl 32) or b.u32(i + 12); cab = 16 }
            if (tam == 0L) tam = (hasta - i).toLong()
            // A size smaller than its own header would never advance, so the walk stops.
            if (tam < cab) break
            out += Triple(b.tipo(i + 4), i + cab, minOf(hasta.toLong(), i + tam).toInt())
            i = (i + tam).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        return out
    }

    private fun mp4(b: ByteArray): Datos? = try {
        var moov: Triple<String, Int, Int>? = null
        // El moov puede estar en cualquier sitio del trozo: se busca su tipo.
        var i = 4
        // The buffer may be a tail that starts mid-box, so "moov" is found by scanning for its
        // type and reading its size from the four bytes before. It is accepted only if the whole
        // box lies inside the buffer.
        while (moov == null && i + 4 <= b.size) {
            if (b[i] == 'm'.code.toByte() && b.tipo(i) == "moov" && i >= 4) {
                val tam = b.u32(i - 4)
                if (tam >= 8 && i - 4 + tam <= b.size) moov = Triple("moov", i + 4, (i - 4 + tam).toInt())
            }
            i++
        }
        val m = moov
        if (m == null) null else {
            var ancho = 0; var alto = 0
            val audios = ArrayList<Triple<String, String, String>>()
            for (trak in cajas(b, m.second, m.third).filter { it.first == "trak" }) {
                val hijos = cajas(b, trak.second, trak.third)
                val mdia = hijos.firstOrNull { it.first == "mdia" } ?: continue
                val enMdia = cajas(b, mdia.second, mdia.third)
                // The handler type sits 8 bytes into hdlr, after version, flags and four more
                // bytes.
                val hdlr = enMdia.firstOrNull { it.first == "hdlr" }?.let { b.tipo(it.second + 8) } ?: continue
                val mdhd = enMdia.firstOrNull { it.first == "mdhd" }
                val minf = enMdia.firstOrNull { it.first == "minf" } ?: continue
                val stbl = cajas(b, minf.second, minf.third).firstOrNull { it.first == "stbl" } ?: continue
                val stsd = cajas(b, stbl.second, stbl.third).firstOrNull { it.first == "stsd" } ?: continue
                // The stsd entries start after version, flags and the entry count, and only the
                // first entry is read.
                val entrada = cajas(b, stsd.second + 8, stsd.third).firstOrNull() ?: continue
                when (hdlr) {
                    "vide" -> if (ancho == 0) { ancho = b.u16(entrada.second + 24); alto = b.u16(entrada.second + 26) }
                    "soun" -> {
                        // The channel count is read at offset 16 of the audio sample entry.
                        val canales = b.u16(entrada.second + 16)
                        val idioma = mdhd?.let { md ->
                            val off = md.second + if (b[md.second].toInt() == 1) 32 else 20
                            val c = b.u16(off)
                            // Three 5-bit letters plus 0x60: 0x15C7 splits into 5, 14 and 7, which
                            // gives "eng". Anything that is not lowercase, or is "und", falls back
                            // to "und".
                            String(charArrayOf(((c shr 10 and 31) + 0x60).toChar(), ((c shr 5 and 31) + 0x60).toChar(), ((c and 31) + 0x60).toChar()))
                        }?.takeIf { it.all { ch -> ch in 'a'..'z' } && it != "und" } ?: "und"
                        // The sample entry type, for example "mp4a", becomes the codec.
                        audios += Triple(idioma, entrada.first.trim(), when (canales) { 1 -> "1.0"; 2 -> "2.0"; 6 -> "5.1"; 8 -> "7.1"; else -> "" })
                    }
                }
            }
            if (ancho == 0 && audios.isEmpty()) null else Datos(ancho, alto, audios)
        }
    } catch (e: Exception) {
        null
    }
}
