/*
 * Plugs FFmpeg's native demuxer into Media3 as an Extractor for the container and audio formats in
 * PROPIOS. sniff peeks at the start of the input and asks FFmpeg to name the format. It adds extra
 * checks for Ogg and AVI, and keeps the name for messages. The first read opens the demuxer over a
 * Lector, which feeds it bytes from a fresh DataSource, and registers one Media3 track per usable
 * stream. After that, each read forwards one FFmpeg packet as one sample. seek only records the
 * target time, the next read applies it, and a FrenoDelante can make a read wait instead of
 * pulling more data. init must come before the first read, and release closes both the native
 * handle and the byte source.
 */
package com.zaldetec.nativa.reproductor

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.SniffFailure
import androidx.media3.extractor.TrackOutput
import com.google.common.collect.ImmutableList
import com.zaldetec.nativa.datos.Log
import java.io.EOFException
import java.io.InterruptedIOException
import java.nio.ByteBuffer

/**
 * Extractor de Media3 que demuxa con FFmpeg los formatos de [PROPIOS].
 */
@UnstableApi
class ExtractorFfmpeg(
    private val uri: Uri,
    private val fuentes: DataSource.Factory,
    private val posicionUs: () -> Long = { -1L },
) : Extractor {

    // Set by init; because it is lateinit, a read before init fails inside abrir.
    private lateinit var salida: ExtractorOutput
    // Keyed by FFmpeg stream index; read drops packets from streams that have no entry here.
    private val pistas = HashMap<Int, TrackOutput>()
    // 0 means no demuxer is open; read opens one on its first call and release sets this back to
    // 0.
    private var demuxHandle = 0L
    // Filled by sniff and used only in log and error messages.
    private var formato = ""
    // Direct buffer that nDmxLeer fills; read swaps in a larger one when a packet does not fit.
    private var caja = ByteBuffer.allocateDirect(1024 * 1024)
    // Per-packet output of nDmxLeer: [0] stream index, [1] sample time in µs, [2] 1 for a key
    // frame, [3] size needed when the result is -2.
    private val info = LongArray(4)
    private var lector: Lector? = null
    // -1 means no pending seek; seek sets it and the next read consumes it.
    private var saltoPendienteUs = -1L
    private val freno = FrenoDelante()

    // peek may return fewer bytes than asked, so the loop repeats until CABEZA bytes or end of
    // input.
    override fun sniff(input: ExtractorInput): Boolean {
        if (!FfmpegVideo.disponible) return false
        val cabeza = ByteArray(CABEZA)
        var leidos = 0
        while (leidos < cabeza.size) {
            val n = input.peek(cabeza, leidos, cabeza.size - leidos)
            if (n == C.RESULT_END_OF_INPUT) break
            leidos += n
        }
        if (leidos < 16) return false
        // Any throwable from the native probe, or a null name, counts as a format this extractor
        // does not handle.
        val fmt = try {
            FfmpegVideo.nDmxSondear(cabeza, leidos)
        } catch (e: Throwable) {
            null
        } ?: return false
        if (fmt !in PROPIOS) return false
        // Ogg solo si lleva vídeo Theora.
        if (fmt == "ogg" && String(cabeza, 0, leidos, Charsets.ISO_8859_1)
                .indexOf("\u0080theora") < 0
        ) return false
        if (fmt == "avi" && !aviParaFfmpeg(input)) return false
        formato = fmt
        return true
    }

    /**
     * Pregunta a [Avi] si este AVI va por FFmpeg, leyendo la cabeza solo con peek
     * y siempre hacia delante.
     */
    private fun aviParaFfmpeg(input: ExtractorInput): Boolean {
        // Earlier peeks in sniff moved the peek position, so offsets are measured from 0 again.
        input.resetPeekPosition()
        var pos = 0L
        return try {
            // Avi asks for (offset, length) pieces. Only forward requests that end within MAX_AVI
            // are served, and null refuses the rest. Example: after a piece ending at 12, a
            // request for 64 and 8 skips 52 bytes, peeks 8 and sets pos to 72. A later request at
            // 40 gets null.
            Avi.paraFfmpeg { off, len ->
                if (off < pos || off + len > MAX_AVI) return@paraFfmpeg null
                val buffer = ByteArray(len)
                if ((off > pos && !input.advancePeekPosition((off - pos).toInt(), true)) ||
                    !input.peekFully(buffer, 0, len, true)
                ) {
                    null
                } else buffer.also { pos = off + len }
            }
        } catch (e: EOFException) {
            false
        } finally {
            // Leaves the peek position at 0 for whichever extractor reads next.
            input.resetPeekPosition()
        }
    }

    override fun getSniffFailureDetails(): List<SniffFailure> = ImmutableList.of()

    override fun getUnderlyingImplementation(): Extractor = this

    override fun init(salida: ExtractorOutput) {
        this.salida = salida
    }

    // Order per call: open if needed, apply any pending seek, maybe wait, then read one packet.
    override fun read(input: ExtractorInput, posicion: PositionHolder): Int {
        if (demuxHandle == 0L) abrir()
        val pendiente = saltoPendienteUs
        if (pendiente >= 0) {
            FfmpegVideo.nDmxSaltar(demuxHandle, pendiente)
            saltoPendienteUs = -1L
        }
        // While the brake says wait, nothing is read; sleeping 20 ms and returning CONTINUE makes
        // the loader call again.
        if (freno.esperar(posicionUs())) {
            // The interrupt flag is restored and InterruptedIOException is thrown so the loading
            // thread can stop.
            try { Thread.sleep(20) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            return Extractor.RESULT_CONTINUE
        }
        caja.clear()
        return when (val n = FfmpegVideo.nDmxLeer(demuxHandle, caja, info)) {
            C.RESULT_END_OF_INPUT -> Extractor.RESULT_END_OF_INPUT
            -2 -> { // El paquete no cabe: se agranda la caja según info[3] y se vuelve a leer.
                // The 64 KiB margin is added to the reported size; for example, info[3] = 2 000
                // 000 gives a 2 065 536-byte buffer.
                caja = ByteBuffer.allocateDirect(65_536 + info[3].toInt())
                Extractor.RESULT_CONTINUE
            }
            else -> {
                // n bytes are copied out of caja and sent as one whole sample at offset 0, so the
                // sample size equals n.
                if (n >= 0) {
                    pistas[info[0].toInt()]?.let { out ->
                        val datos = ParsableByteArray(n)
                        caja.position(0).limit(n)
                        caja.get(datos.data, 0, n)
                        out.sampleData(datos, n, 0)
                        out.sampleMetadata(
                            info[1],
                            if (info[2] == 1L) C.BUFFER_FLAG_KEY_FRAME else 0,
                            n,
                            0,
                            null,
                        )
                        freno.dado(info[0].toInt(), info[1], n)
                    }
                } else {
                    // Cualquier otro valor negativo es un error de lectura de FFmpeg.
                    error("FFmpeg no puede leer este archivo ($formato)")
                }
                Extractor.RESULT_CONTINUE
            }
        }
    }

    // The Lector is closed after the native handle.
    override fun release() {
        if (demuxHandle != 0L) FfmpegVideo.nDmxCerrar(demuxHandle)
        demuxHandle = 0L
        lector?.cerrar()
    }

    override fun seek(posicion: Long, saltoPendienteUs: Long) {
        // Sin demuxer abierto no hay nada que saltar.
        if (demuxHandle != 0L) this.saltoPendienteUs = saltoPendienteUs
        // The brake is cleared on every seek, even when no demuxer is open yet.
        freno.vaciar()
    }

    private fun abrir() {
        val lector = Lector()
        this.lector = lector
        // A 0 handle means FFmpeg could not open the data, which is reported as a malformed
        // container.
        val h = FfmpegVideo.nDmxAbrir(lector)
        if (h == 0L) throw ParserException.createForMalformedContainer(
            "FFmpeg no abre este archivo ($formato)", null
        )
        demuxHandle = h
        val out = salida
        val cojas = mutableListOf<String>()
        val pistaInfo = LongArray(16)
        // pistaInfo[0] gives the stream type, 0 for video and 1 for audio; every other type is
        // skipped.
        for (i in 0 until FfmpegVideo.nDmxPistas(h)) {
            val codec = FfmpegVideo.nDmxPista(h, i, pistaInfo)
            val tipo = pistaInfo[0].toInt()
            if (tipo != 0 && tipo != 1) continue
            // A null Format means no usable decoder, so the stream gets no track and its packets
            // are dropped.
            val formato = formatoDe(
                i, codec, pistaInfo, FfmpegVideo.nDmxExtra(h, i),
                FfmpegVideo.nDmxIdioma(h, i),
            ) ?: continue
            val pista = out.track(
                i,
                if (tipo == 0) C.TRACK_TYPE_VIDEO else C.TRACK_TYPE_AUDIO,
            )
            pista.format(formato)
            pistas[i] = pista
            cojas += "${if (tipo == 0) "vídeo" else "sonido"} $codec (${formato.sampleMimeType})"
        }
        // Called once, after all streams have been looked at, so Media3 knows the track list is
        // complete.
        out.endTracks()

        val duracionUs = FfmpegVideo.nDmxDuracion(h)
        // Seeking is offered only when both the duration and the byte length are known; largo may
        // open the source just to learn the length.
        val conSaltos = duracionUs > 0L && lector.largo() > 0L
        out.seekMap(
            if (conSaltos) object : SeekMap {
                // El salto real lo hace FFmpeg en read(); aquí solo se devuelve el tiempo pedido.
                override fun isSeekable() = true
                override fun getDurationUs() = duracionUs
                override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
                    // Every time maps to byte 0. The requested time reaches seek() as
                    // saltoPendienteUs, and FFmpeg seeks by time on the next read.
                    val punto = SeekPoint(timeUs, 0L)
                    return SeekMap.SeekPoints(punto, punto)
                }
            } else SeekMap.Unseekable(if (duracionUs > 0) duracionUs else C.TIME_UNSET),
        )
        Log.i("PlayerStream", "REP archivo $formato abierto con FFmpeg: ${cojas.joinToString()}" +
            (if (conSaltos) "" else " (sin poder saltar)"))
    }

    /**
     * Format de Media3 para la pista; null si es un vídeo sin MIME conocido para el que
     * FFmpeg no tiene decodificador.
     */
    private fun formatoDe(
        id: Int,
        codec: String,
        p: LongArray,
        extra: ByteArray?,
        idioma: String?,
    ): Format? {
        // Stands in for missing extradata so the init data list always has two entries.
        val solo = ByteArray(0)
        return Format.Builder().apply {
            setId(id.toString())
            setCodecs(codec)
            setLanguage(idioma)
            val bps = p[8]
            if (bps > 0) setAverageBitrate(bps.toInt())
            val params = parametros(p)
            // Sin extradata, o con extradata que empieza por 00 00.
            val enBruto = extra == null ||
                (extra.size >= 3 && extra[0].toInt() == 0 && extra[1].toInt() == 0)
            if (p[0] == 0L) { // vídeo
                setWidth(p[2].toInt())
                setHeight(p[3].toInt())
                // Frame rate as a fraction; for example, 30000 / 1001 gives about 29.97.
                if (p[4] > 0 && p[5] > 0) setFrameRate(p[4].toFloat() / p[5].toFloat())
                val mime = when (codec) {
                    "h264" -> "video/avc".takeIf { enBruto }
                    "hevc" -> "video/hevc".takeIf { enBruto }
                    "vp9" -> "video/x-vnd.on2.vp9"
                    "vp8" -> "video/x-vnd.on2.vp8"
                    "av1" -> MimeTypes.VIDEO_AV1
                    "mpeg4" -> MimeTypes.VIDEO_MP4V
                    "mpeg2video" -> MimeTypes.VIDEO_MPEG2
                    else -> null
                }
                if (mime != null) {
                    setSampleMimeType(mime)
                    // Platform decoders get the extradata only when it is non-empty.
                    if (extra != null && extra.size != 0) {
                        setInitializationData(listOf(extra))
                    }
                } else {
                    // Lo decodifica FFmpeg, si tiene decodificador para este id.
                    if (!FfmpegVideo.nTieneId(p[1].toInt())) return null
                    setSampleMimeType(MimeTypes.normalizeMimeType("video/x-ps-ffmpeg-$codec"))
                    // Entry 0 is the extradata and entry 1 is the packed parameters, which idDe
                    // reads back.
                    setInitializationData(listOf(extra ?: solo, params))
                }
            } else { // audio
                setChannelCount(p[6].toInt())
                setSampleRate(p[7].toInt())
                when (codec) {
                    "ac3" -> setSampleMimeType(MimeTypes.AUDIO_AC3)
                    "eac3" -> setSampleMimeType(MimeTypes.AUDIO_E_AC3)
                    "dts" -> setSampleMimeType(MimeTypes.AUDIO_DTS)
                    else -> {
                        // Only AC-3, E-AC-3 and DTS go to platform MIME types; every other audio
                        // codec takes the FFmpeg route with the same two-entry init data.
                        setSampleMimeType(MimeTypes.normalizeMimeType("audio/x-ps-ffmpeg-$codec"))
                        setInitializationData(listOf(extra ?: solo, params))
                    }
                }
            }
        }.build()
    }

    /** Acceso a los bytes del archivo para el demuxer nativo de FFmpeg. */
    inner class Lector {
        /**
         * pos is the file offset of the next byte the source will return. total is the file
         * length, known only after an open at offset 0 reported one, else -1.
         */
        private var pos = 0L
        private var total = -1L
        private var fuente: androidx.media3.datasource.DataSource? = null

        /**
         * Any earlier source is closed first. If open fails, the new source is closed and the
         * error is rethrown, leaving fuente null.
         */
        private fun abrir(desde: Long) {
            runCatching { fuente?.close() }
            fuente = null
            val f = fuentes.createDataSource()
            val len = try {
                f.open(DataSpec.Builder().setUri(uri).setPosition(desde).build())
            } catch (e: Exception) {
                runCatching { f.close() }
                throw e
            }
            if (desde == 0L && len != C.LENGTH_UNSET.toLong()) total = len
            fuente = f
            pos = desde
        }

        /**
         * Failure to open is swallowed here, so an unreadable source just reports -1.
         */
        fun largo(): Long {
            if (fuente == null && total < 0) runCatching { abrir(pos) }
            return total
        }

        /**
         * Returns -1 at end of input, otherwise the byte count, and moves pos by that count.
         */
        fun leer(buf: ByteArray, cantidad: Int): Int {
            if (fuente == null) abrir(pos)
            val n = fuente!!.read(buf, 0, cantidad)
            if (n == C.RESULT_END_OF_INPUT) return -1
            pos += n
            return n
        }

        /**
         * Returns the new position, or -1 for a target out of range or a failed forward skip.
         * Example: from pos 1000 to 201000 it reads 200 000 bytes in three 65 536-byte chunks plus
         * 3392, with no reopen.
         */
        fun saltar(destino: Long): Long {
            // With an unknown total, only negative targets are rejected.
            if (destino < 0 || (total >= 0 && destino > total)) return -1
            if (destino == pos && fuente != null) return destino
            // Saltos cortos hacia delante: se lee y descarta en vez de reabrir la fuente.
            if (fuente != null && destino > pos && destino - pos <= SALTO_MANTENER) {
                val relleno = ByteArray(65536)
                while (pos < destino) {
                    if (leer(relleno, minOf(relleno.size.toLong(), destino - pos).toInt()) <= 0)
                        return -1
                }
                return destino
            }
            abrir(destino)
            return destino
        }

        fun cerrar() {
            runCatching { fuente?.close() }
            fuente = null
        }
    }

    companion object {
        /** Bytes que se miran al sondear. */
        private const val CABEZA = 4096

        /** Hasta dónde se deja leer la cabeza de un AVI al sondear. */
        private const val MAX_AVI = 8L * 1024 * 1024

        /**
         * Forward jumps up to 256 KiB are read through; longer ones, and any backward jump, reopen
         * the source.
         */
        private const val SALTO_MANTENER = 256L * 1024

        /** Prefijos MIME de las pistas que decodifica FFmpeg. */
        const val VIDEO = "video/x-ps-ffmpeg-"
        /**
         * These prefixes match the MIME types that formatoDe builds for the FFmpeg decoder route.
         */
        const val AUDIO = "audio/x-ps-ffmpeg-"

        /** Formatos del sondeo de FFmpeg que abre este extractor. */
        private val PROPIOS = setOf(
            // contenedores
            "asf", "rm", "nut", "mxf", "ivf", "ogg", "wtv", "dv", "nsv", "aiff", "caf",
            // audio
            "ape", "wv", "tta", "mpc", "mpc8", "dsf", "iff", "w64", "au", "dts", "truehd", "mlp",
            // AVI, si aviParaFfmpeg lo acepta
            "avi",
        )

        /** Id del códec guardado al principio del segundo dato de inicialización; -1 si no está. */
        fun idDe(formato: Format): Int {
            // Reads the first 8 bytes of init data entry 1 as a little-endian long, which
            // parametros filled with p[1].
            val io = formato.initializationData.getOrNull(1) ?: return -1
            if (io.size < 8) return -1
            return java.nio.ByteBuffer.wrap(io).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong().toInt()
        }

        /** Empaqueta en 80 bytes little-endian los parámetros de la pista. */
        fun parametros(p: LongArray): ByteArray {
            // Ten longs of 8 bytes each: codec id at offset 0, p[6] to p[12] at 8 to 56, and p[2]
            // and p[3], the video width and height, at 64 and 72.
            val b = java.nio.ByteBuffer.allocate(80).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            val orden = longArrayOf(p[1], p[6], p[7], p[8], p[9], p[10], p[11], p[12], p[2], p[3])
            for (v in orden) b.putLong(v)
            return b.array()
        }
    }
}
