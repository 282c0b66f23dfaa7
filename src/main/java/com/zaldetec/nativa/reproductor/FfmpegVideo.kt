/*
 * Binds the native library psvideo, reads debug system properties by reflection and maps
 * elementary stream mime types to FFmpeg decoder names. Loading is tried once, and codecDe returns
 * a name only while the library is loaded and, for mapped types, while nTiene confirms the
 * decoder. The external functions fall into groups by prefix: video decode, AC3, surface painting,
 * the own demuxer, ASS subtitles and audio decode. Calls that create something return a Long
 * handle, and the other calls of the same group take that handle back.
 */
package com.zaldetec.nativa.reproductor

import android.graphics.Bitmap
import android.view.Surface
import com.zaldetec.nativa.datos.Log
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal object FfmpegVideo {
    /**
     * Lazy, so the load runs once; any Throwable, such as a missing library, is kept as false, and
     * nVersion runs only after a successful load.
     */
    val disponible: Boolean by lazy {
        try {
            System.loadLibrary("psvideo")
            Log.i("PlayerStream", "FFVIDEO FFmpeg ${nVersion()} cargado")
            true
        } catch (e: Throwable) {
            Log.w("PlayerStream", "FFVIDEO sin libpsvideo: $e")
            false
        }
    }

    // Fuerza FFmpeg por propiedad del sistema.
    val forzar: Boolean by lazy {
        // Uses the hidden SystemProperties.get through reflection; only the exact value "1"
        // counts, and any failure gives false, read once per process.
        try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.ffmpeg") == "1"
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Cache for prop, a plain HashMap used only inside synchronized(props).
     */
    private val props = HashMap<String, Boolean>()

    // Propiedad del sistema debug.playerstream.ffmpeg_antes.
    val antes: Boolean by lazy {
        // Same reading as forzar, under another key.
        try {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "debug.playerstream.ffmpeg_antes") == "1"
        } catch (e: Throwable) {
            false
        }
    }

    // Mime del elemental -> decodificador de FFmpeg.
    private val CODECS = mapOf(
        "video/hevc" to "hevc", "video/avc" to "h264",
        "video/x-vnd.on2.vp9" to "vp9", "video/x-vnd.on2.vp8" to "vp8",
        "video/mpeg2" to "mpeg2video", "video/mpeg" to "mpeg1video", "video/mp4v-es" to "mpeg4",
        "video/wvc1" to "vc1", "video/x-ms-wmv" to "wmv3",
        "video/av01" to "libdav1d", "video/3gpp" to "h263", "video/mjpeg" to "mjpeg")

    // Caché de nTiene por codec.
    private val hay = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    // Lee una propiedad del sistema ("1" = encendida) y guarda el resultado.
    fun prop(k: String): Boolean = synchronized(props) {
        // A cached key returns at once; the first read, including a failed one stored as false, is
        // never retried.
        props[k] ?: runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, k) == "1"
        }.getOrDefault(false).also { props[k] = it }
    }

    /**
     * Returns the FFmpeg decoder name or null, e.g. "video/avc" gives "h264" only if
     * nTiene("h264") is true.
     */
    fun codecDe(mime: String?): String? {
        // Mime propio "video/x-ps-ffmpeg-<codec>": el codec va en el nombre.
        if (mime?.startsWith("video/x-ps-ffmpeg-") == true) return mime.removePrefix("video/x-ps-ffmpeg-").takeIf { disponible }
        // Tablita mime -> codec de FFmpeg. Fuera del mapa -> null.
        val codec = CODECS[mime] ?: return null
        // Checked before any native call, since nTiene needs the library.
        if (!disponible) return null
        // A throwing nTiene counts as false; if two threads race, putIfAbsent keeps the first
        // stored answer and both return it.
        val ok = hay[codec] ?: runCatching { nTiene(codec) }.getOrDefault(false).let {
            // Con esto no le pegamos a nTiene cada vez que pedimos una pista FF.
            hay.putIfAbsent(codec, it) ?: it
        }
        // A known mime whose decoder is missing gives null, the same as an unknown mime.
        return if (ok) codec else null
    }

    external fun nVersion(): String
    external fun nTiene(codec: String): Boolean
    external fun nTieneId(codecId: Int): Boolean
    /**
     * Both start calls return the handle that the nEnviar to nCerrar calls take as h.
     */
    external fun nIniciar(codec: String, extra: ByteArray?, ts: Int): Long
    external fun nIniciarCon(cfg: ByteArray?, extra: ByteArray?, ts: Int): Long
    external fun nEnviar(h: Long, data: ByteBuffer, len: Int, ptsUs: Long): Int

    external fun nRecibir(h: Long, out: IntArray, ts: LongArray): Int
    external fun nCopiar(h: Long, out: ByteBuffer, w: Int, hAlto: Int): Int
    external fun nVaciar(h: Long)
    external fun nCerrar(h: Long)

    /**
     * The handle returned here is the h of the other nAc3 calls.
     */
    external fun nAc3Nuevo(canales: Int): Long
    external fun nAc3Meter(h: Long, buf: ByteBuffer, off: Int, len: Int, tasa: Int, bigEndian: Boolean, ptsUs: Long): Int
    external fun nAc3Sacar(h: Long, out: ByteBuffer, meta: LongArray): Int
    external fun nAc3Vaciar(h: Long)
    external fun nAc3Terminar(h: Long)
    external fun nAc3Cerrar(h: Long)

    external fun nPintar(h: Long, surface: Surface, data: ByteBuffer, w: Int, hAlto: Int, pitchY: Int, pitchC: Int): Int

    // Demuxer propio.
    external fun nDmxSondear(buf: ByteArray, len: Int): String
    /**
     * fd is typed Any, so the accepted kinds of descriptor are left to the native side.
     */
    external fun nDmxAbrir(fd: Any): Long
    external fun nDmxPistas(h: Long): Int
    /**
     * i ranges over 0 until the count from nDmxPistas.
     */
    external fun nDmxPista(h: Long, i: Int, out: LongArray): String
    external fun nDmxIdioma(h: Long, i: Int): String?
    external fun nDmxDuracion(h: Long): Long
    external fun nDmxExtra(h: Long, i: Int): ByteArray?
    external fun nDmxLeer(h: Long, out: ByteBuffer, meta: LongArray): Int
    external fun nDmxSaltar(h: Long, posUs: Long): Int
    external fun nDmxCerrar(h: Long)

    // Subtítulos ASS.
    external fun nAssNuevo(): Long
    /**
     * The returned Long is the pista taken by nAssEvento, nAssPintar, nAssDatos, nOlvidarVentana
     * and nAssSoltarPista.
     */
    external fun nAssPista(h: Long, header: ByteArray?): Long
    external fun nAssEvento(pista: Long, data: ByteArray, off: Int, len: Int, startUs: Long, durUs: Long)
    external fun nAssPintar(pista: Long, timeUs: Long, color: Long, bmp: Bitmap, w: Int, h: Int, densidad: Double): Int
    external fun nAssSoltarPista(pista: Long)
    external fun nAssSoltar(h: Long)
    external fun nGuardar(h: Long, total: Boolean): Long
    external fun nOlvidarVentana(pista: Long)
    external fun nAssFuente(h: Long, familia: String, data: ByteArray)
    external fun nAssDatos(pista: Long, data: ByteArray, off: Int, len: Int)

    external fun nPintarFotograma(h: Long, surface: Surface, fotos: Long): Int

    external fun nSaltar(h: Long, flush: Boolean)
    external fun nSoltar(hilo: Long)

    // Decodificador de audio.

    external fun nAudAbrir(codec: ByteArray, extra: ByteArray?): Long

    external fun nAudCopiar(h: Long, out: java.nio.ByteBuffer)

    external fun nAudCerrar(h: Long)

    external fun nAudVaciar(h: Long)

    external fun nAudDescodificar(h: Long, entrada: java.nio.ByteBuffer, n: Int, pts: Long, info: IntArray): Int
    external fun nDvAP81(buf: ByteBuffer, off: Int, len: Int, pcm: Int): Int
}
