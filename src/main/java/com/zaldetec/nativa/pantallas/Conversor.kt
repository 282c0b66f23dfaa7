/*
 * Runs one conversion on its own daemon thread. MediaExtractor opens the source, takes the first
 * video track and one audio track, and starts reading at the sync point before desdeUs. Video
 * samples pass as they are or go through Recodificador, which decodes onto the input surface of an
 * AVC encoder. Audio passes as it is, with an ADTS header added when it is AAC, or goes through
 * AudioAAC, which decodes to PCM, downmixes and re-encodes. The pieces are grouped into chunks
 * that open on a key frame; MuxTs muxes each chunk, or Fmp4 for passed-through HEVC with
 * paraApple, and salida receives it. parar sets a flag that every wait loop checks, and the codecs
 * are released in a finally block.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Convierte en este móvil el vídeo que sirve el motor a un MPEG-TS que cualquier tele abre:
 * el vídeo pasa tal cual o se recodifica a AVC más ligero, y el audio pasa tal cual o se
 * recodifica a AAC. El TS sale por [salida], un trozo autocontenido cada pocos segundos; con
 * [paraApple], el HEVC que pasa tal cual sale en fMP4 ([Fmp4]): el [init] y un moof/mdat por trozo.
 */
class Conversor(
    private val fuente: String,
    private val audioIndex: Int,
    private val desdeUs: Long,
    private val codificarVideo: Boolean,
    private val audioTalCual: Boolean,
    private val estereo: Boolean,
    private val paraApple: Boolean = false,
    private val salida: (ByteArray) -> Unit,
) {
    /** La cabecera (ftyp + moov) de los trozos en fMP4; null mientras van en TS. */
    @Volatile var init: ByteArray? = null
        private set
    /** Hasta dónde va convertido, en µs de la fuente. */
    @Volatile var hechoUs: Long = desdeUs
        /**
         * Set to the time of a chunk's last video piece before salida is called, so the callback
         * already sees the new value, as medir expects.
         */
        private set
    /**
     * Read by the sample loop and by every codec wait loop; once true, alAcabar is not called.
     */
    @Volatile private var parado = false
    private var hilo: Thread? = null

    /** Arranca la conversión en su hilo; [alAcabar] dice si llegó al final sin fallo. */
    fun empezar(alAcabar: (Boolean) -> Unit) {
        // As a daemon, the thread does not keep the process alive.
        hilo = Thread({
            // Any exception from convertir is logged with apuntar and turns into ok = false; the
            // codecs are still released by convertir's finally block.
            val ok = try { convertir(); true } catch (e: Exception) {
                apuntar("Conversor: se para (${e.javaClass.simpleName}: ${e.message})")
                false
            }
            // A stopped conversion ends without a callback; alAcabar runs only when parar was not
            // called.
            if (!parado) alAcabar(ok)
        }, "conversor").apply { isDaemon = true; start() }
    }

    fun parar() {
        parado = true
        // interrupt wakes the thread if it is blocked; the loops themselves end on the flag.
        hilo?.interrupt()
    }

    /**
     * One video access unit: presentation time in µs, whether it is a sync frame, and its bytes.
     */
    private class Pieza(val us: Long, val clave: Boolean, val datos: ByteArray)

    private fun convertir() {
        val ex = MediaExtractor()
        var video: Recodificador? = null
        var audio: AudioAAC? = null
        try {
            ex.setDataSource(fuente)
            var pv = -1
            val audios = ArrayList<Int>()
            for (i in 0 until ex.trackCount) {
                val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") && pv < 0) pv = i
                if (mime.startsWith("audio/")) audios += i
            }
            require(pv >= 0) { "sin vídeo" }
            // audioIndex counts audio tracks only: with tracks [video, audio, audio] and
            // audioIndex 1, pa is track 2. An index out of range falls back to the first audio
            // track, and with no audio pa is -1.
            val pa = audios.getOrNull(audioIndex) ?: audios.firstOrNull() ?: -1
            ex.selectTrack(pv)
            if (pa >= 0) ex.selectTrack(pa)
            // SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before desdeUs, so the first
            // chunk can open on a key frame.
            ex.seekTo(desdeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val fv = ex.getTrackFormat(pv)
            val fa = if (pa >= 0) ex.getTrackFormat(pa) else null
            val mimeA = fa?.getString(MediaFormat.KEY_MIME)
            // El audio pasa tal cual si se pide y el TS lo admite; si no, a AAC.
            val pasaAudio = fa != null && audioTalCual && AudioTs.de(mimeA) != null
            // When re-encoding, the TS audio type is looked up for the AAC mime, which matches
            // what AudioAAC produces.
            val audioTs = when {
                fa == null -> null
                pasaAudio -> AudioTs.de(mimeA)
                else -> AudioTs.de("audio/mp4a-latm")
            }
            video = if (codificarVideo) Recodificador(fv) else null
            audio = if (fa != null && !pasaAudio) AudioAAC(fa, estereo) else null
            // hevc is true only when video passes as it is and the source is HEVC; re-encoded
            // video is always AVC.
            val hevc = video == null && fv.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_HEVC
            // The start is converted from µs to the 90 kHz clock by taking 9/100: 2,000,000 µs
            // gives 180,000 ticks.
            val mux = MuxTs(hevc, audioTs, desdeUs * 9 / 100)
            // Apple no abre HEVC en TS: para ella va en fMP4, con el audio sin cabecera ADTS.
            var fmp4: Fmp4? = null
            // Kept across chunks and only ever raised, so the DTS offset never shrinks from one
            // segment to the next.
            var retraso = 0L
            // Any passed-through audio other than AAC is flagged dolby, and its packets go into
            // fMP4 unchanged.
            val dolby = pasaAudio && mimeA != MediaFormat.MIMETYPE_AUDIO_AAC
            // The bytes are read through a duplicate, so the format's own buffer position is left
            // as it was.
            val csdAac = fa?.getByteBuffer("csd-0")?.let { b -> ByteArray(b.remaining()).also { b.duplicate().get(it) } }
            val vs = ArrayList<Pieza>()
            val aes = ArrayList<Pair<Long, ByteArray>>()
            // One direct buffer is reused for every sample, so each sample must fit in its 8 MiB.
            val buf = ByteBuffer.allocateDirect(8 * 1024 * 1024)
            var inicioTrozo = -1L
            var siguiente = 0
            // Muxes what is in vs and aes as one chunk; with no video pieces nothing is sent and
            // the audio stays for the next chunk.
            fun soltarTrozo() {
                if (vs.isEmpty()) return
                // Parameter sets come from the encoder when re-encoding, otherwise from the
                // source's csd-0 and csd-1.
                val params = video?.params ?: parametros(fv)
                val trozo = if (!(paraApple && hevc)) {
                    mux.trozo(vs.map { MuxTs.V(it.us, it.clave, it.datos) }, aes.toList(), params, audioTs != null)
                } else {
                    val sonido = audio?.let { it.tasa to it.canales }
                        ?: fa?.let { it.getInteger(MediaFormat.KEY_SAMPLE_RATE) to it.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
                    // The Fmp4 writer and its init header are built only on the first chunk. The
                    // first audio packet serves as the Dolby description, and when audio passes as
                    // it is, the source csd-0 serves as the AAC config.
                    val f = fmp4 ?: Fmp4(params, fv.getInteger(MediaFormat.KEY_WIDTH), fv.getInteger(MediaFormat.KEY_HEIGHT), audio = sonido,
                        dolby = if (dolby) aes.firstOrNull()?.second else null, ascAac = if (audio == null) csdAac else null)
                        .also { fmp4 = it; init = it.init() }
                    // El DTS es el PTS en orden de decodificación, menos el retraso de la reordenación.
                    val pts = vs.map { it.us * 9 / 100 }
                    val orden = pts.sorted()
                    // Example: pts [0, 3000, 1000, 2000] sorts to [0, 1000, 2000, 3000]. The
                    // differences are 0, -2000, 1000 and 1000, so retraso is 1000 and the DTS are
                    // [-1000, 0, 1000, 2000], each no later than its pts.
                    retraso = maxOf(retraso, pts.indices.maxOf { orden[it] - pts[it] })
                    f.segmento(++siguiente, vs.indices.map { Fmp4.V(orden[it] - retraso, pts[it], vs[it].clave, vs[it].datos) },
                        aes.map { (us, d) -> Fmp4.A(us * sonido!!.first / 1_000_000, if (dolby) d else d.copyOfRange(7, d.size)) })
                }
                hechoUs = vs.last().us
                vs.clear(); aes.clear()
                // hechoUs is set and the lists are emptied before salida, so the callback can read
                // the new hechoUs and call parar.
                salida(trozo)
            }
            while (!parado) {
                // A negative count marks the end of the source and ends the loop, as parar does.
                val n = ex.readSampleData(buf, 0)
                if (n < 0) break
                val us = ex.sampleTime
                val pista = ex.sampleTrackIndex
                val clave = (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                // The bytes are copied out because the next read overwrites buf.
                val datos = ByteArray(n).also { buf.position(0); buf.get(it, 0, n) }
                ex.advance()
                if (pista == pv) {
                    // Passthrough returns the sample as one piece; the re-encoder may return none
                    // or several pieces for one input.
                    val salen = video?.meter(datos, us, clave) ?: listOf(Pieza(us, clave, datos))
                    for (p in salen) {
                        // Cada trozo empieza en una clave y dura de 2 a 6 s.
                        if (p.clave && inicioTrozo >= 0 && p.us - inicioTrozo >= 2_000_000L) { soltarTrozo(); inicioTrozo = -1 }
                        // Pieces before a chunk's first key frame are dropped, so every chunk
                        // opens on a key frame.
                        if (inicioTrozo < 0) { if (!p.clave) continue; inicioTrozo = p.us }
                        vs += p
                        // A chunk reaching 6 s is closed even without a key frame; the non-key
                        // pieces after it are dropped until the next key frame.
                        if (p.us - inicioTrozo >= 6_000_000L) { soltarTrozo(); inicioTrozo = -1 }
                    }
                } else if (pista == pa) {
                    // Re-encoded audio already carries ADTS headers. Passed-through AAC gets one
                    // built from csd-0 and the packet size, and the packet is skipped if none can
                    // be built. Other codecs go as they are.
                    if (audio != null) aes += audio.meter(datos, us)
                    else if (mimeA == MediaFormat.MIMETYPE_AUDIO_AAC) AudioTs.adts(csdAac, n)?.let { aes += us to (it + datos) }
                    else aes += us to datos
                }
            }
            // After the source ends, both codecs are drained and the last partial chunk is sent.
            video?.acabar()?.let { vs += it }
            audio?.acabar()?.let { aes += it }
            soltarTrozo()
        } finally {
            // Runs after success, failure or stop alike; each cerrar catches its own errors.
            video?.cerrar(); audio?.cerrar()
            ex.release()
        }
    }

    // SPS/PPS (o VPS/SPS/PPS) de la fuente, que van delante de cada clave.
    private fun parametros(f: MediaFormat): ByteArray {
        // csd-0 and then csd-1 are appended; a missing key is skipped, so the result can be empty.
        var out = ByteArray(0)
        for (k in listOf("csd-0", "csd-1")) f.getByteBuffer(k)?.let { b ->
            out += ByteArray(b.remaining()).also { b.duplicate().get(it) }
        }
        return out
    }

    /** Vídeo: decodifica sobre la superficie del codificador AVC, a menos tamaño. */
    private inner class Recodificador(fuente: MediaFormat) {
        /**
         * Replaced whenever the encoder reports a new output format or a codec-config buffer;
         * soltarTrozo reads it.
         */
        var params: ByteArray = ByteArray(0)
        private val dec: MediaCodec
        private val cod: MediaCodec
        private val info = MediaCodec.BufferInfo()
        private val claves = HashSet<Long>()
        private val superficie: Surface
        private var finDec = false

        /**
         * The encoder is configured and started first, because its input surface must exist before
         * the decoder can be set to render onto it.
         */
        init {
            val mime = fuente.getString(MediaFormat.KEY_MIME)!!
            val mimeDec = ReglasLigero.mimeDescodificar(mime, null) ?: throw IllegalStateException("perfil de vídeo sin decodificar")
            // Without a frame rate in the source, 25 fps is assumed.
            val fps = if (fuente.containsKey(MediaFormat.KEY_FRAME_RATE)) fuente.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble() else 25.0
            val (ancho, alto) = ReglasLigero.tamano(fuente.getInteger(MediaFormat.KEY_WIDTH), fuente.getInteger(MediaFormat.KEY_HEIGHT), ReglasLigero.altoInicial(fps))
            val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ancho, alto)
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            f.setInteger(MediaFormat.KEY_BIT_RATE, ReglasLigero.tasa(ancho, alto, fps))
            f.setInteger(MediaFormat.KEY_FRAME_RATE, fps.toInt().coerceAtLeast(1))
            // A key frame every 2 s lines up with the 2 s minimum chunk length in the sample loop.
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            cod = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            cod.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            superficie = cod.createInputSurface()
            cod.start()
            // The mime from ReglasLigero.mimeDescodificar is written into the source format, which
            // then configures the decoder.
            fuente.setString(MediaFormat.KEY_MIME, mimeDec)
            dec = MediaCodec.createDecoderByType(mimeDec)
            dec.configure(fuente, superficie, null, 0)
            // Decoded frames are scaled onto the encoder's smaller surface.
            dec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            dec.start()
        }

        fun meter(datos: ByteArray, us: Long, clave: Boolean): List<Pieza> {
            val out = ArrayList<Pieza>()
            var i = dec.dequeueInputBuffer(10_000)
            // While no decoder input is free, both codecs are drained so one can free up, and the
            // pieces drained meanwhile are kept. If parar ends the wait, this sample is not
            // queued.
            while (i < 0 && !parado) { pasar(); out += sacar(0); i = dec.dequeueInputBuffer(10_000) }
            if (i >= 0) {
                dec.getInputBuffer(i)!!.apply { clear(); put(datos) }
                dec.queueInputBuffer(i, 0, datos.size, us, if (clave) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            }
            // After queuing, finished frames are rendered and what the encoder has ready is
            // collected without waiting.
            pasar()
            return out + sacar(0)
        }

        private fun pasar() {
            while (true) {
                val o = dec.dequeueOutputBuffer(info, 0)
                if (o < 0) { if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return else continue }
                val fin = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                // A frame is rendered onto the encoder surface only when it holds data.
                dec.releaseOutputBuffer(o, info.size > 0)
                // The decoder's end of stream is passed on to the encoder as the end of its
                // surface input.
                if (fin) { finDec = true; cod.signalEndOfInputStream(); return }
            }
        }

        private fun sacar(esperaUs: Long): List<Pieza> {
            val out = ArrayList<Pieza>()
            while (true) {
                val o = cod.dequeueOutputBuffer(info, esperaUs)
                if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return out
                // A format change carries the encoder's csd buffers, which become the new
                // parameter sets.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { params = parametros(cod.outputFormat); continue }
                if (o < 0) continue
                val b = cod.getOutputBuffer(o)!!
                val datos = ByteArray(info.size).also { b.position(info.offset); b.get(it) }
                val fin = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                // Codec-config buffers replace params instead of becoming pieces; empty buffers
                // are dropped.
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) params = datos
                else if (datos.isNotEmpty()) out += Pieza(info.presentationTimeUs, (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0, datos)
                cod.releaseOutputBuffer(o, false)
                if (fin) return out
            }
        }

        fun acabar(): List<Pieza> {
            val out = ArrayList<Pieza>()
            // End of stream is queued as an empty buffer with the EOS flag, waiting up to 100 ms
            // per try for a free input.
            var i = dec.dequeueInputBuffer(100_000)
            while (i < 0 && !parado) { pasar(); out += sacar(0); i = dec.dequeueInputBuffer(100_000) }
            if (i >= 0) dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            pasar()
            // Loops until the decoder has passed its end of stream, which also signals the
            // encoder, then waits up to 100 ms for the encoder's last pieces.
            while (!finDec && !parado) { out += sacar(10_000); pasar() }
            return out + sacar(100_000)
        }

        fun cerrar() {
            // Each release is wrapped on its own so one failure does not leave the rest
            // unreleased.
            runCatching { dec.stop(); dec.release() }
            runCatching { cod.stop(); cod.release() }
            runCatching { superficie.release() }
        }
    }

    /** Audio: decodifica a PCM y lo vuelve a codificar en AAC (en estéreo si se pide). */
    private inner class AudioAAC(fuente: MediaFormat, private val estereo: Boolean) {
        private val dec = MediaCodec.createDecoderByType(fuente.getString(MediaFormat.KEY_MIME)!!)
        private val cod: MediaCodec
        private val canalesFuente = fuente.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        /**
         * With estereo, at most 2 channels are kept: 6 source channels become 2, and mono stays 1.
         */
        val canales = if (estereo) minOf(2, canalesFuente) else canalesFuente
        val tasa = fuente.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        private val info = MediaCodec.BufferInfo()
        private var config: ByteArray? = null
        private val listos = ArrayList<Pair<Long, ByteArray>>()
        private var finDec = false

        init {
            dec.configure(fuente, null, null, 0)
            dec.start()
            val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, tasa, canales)
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            // 96 kb/s per channel, so 192,000 for stereo.
            f.setInteger(MediaFormat.KEY_BIT_RATE, 96_000 * canales)
            cod = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            cod.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            cod.start()
        }

        fun meter(datos: ByteArray, us: Long): List<Pair<Long, ByteArray>> {
            var i = dec.dequeueInputBuffer(10_000)
            // While the decoder has no free input, its output is passed on to the encoder until an
            // input frees up.
            while (i < 0 && !parado) { pasar(); i = dec.dequeueInputBuffer(10_000) }
            if (i >= 0) {
                dec.getInputBuffer(i)!!.apply { clear(); put(datos) }
                dec.queueInputBuffer(i, 0, datos.size, us, 0)
            }
            pasar()
            return sacar(0)
        }

        private fun pasar() {
            while (true) {
                val o = dec.dequeueOutputBuffer(info, 0)
                if (o < 0) { if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return else continue }
                // PCM is read as 16-bit little-endian samples within this buffer's offset and
                // size.
                val pcm = dec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN)
                pcm.position(info.offset); pcm.limit(info.offset + info.size)
                val mezcla = mezclar(pcm.asShortBuffer().let { s -> ShortArray(s.remaining()).also { s.get(it) } })
                val fin = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                val t = info.presentationTimeUs
                // The buffer is released once its samples are copied, before the encoder is fed.
                dec.releaseOutputBuffer(o, false)
                var hecho = 0
                while (true) {
                    val j = cod.dequeueInputBuffer(10_000)
                    // With no free encoder input, encoder output is drained into listos so an
                    // input can free up.
                    if (j < 0) { listos += sacar(0); continue }
                    val b = cod.getInputBuffer(j)!!.order(ByteOrder.LITTLE_ENDIAN)
                    b.clear()
                    // n counts shorts: as many as remain or as fit in this buffer, which holds
                    // remaining()/2 of them.
                    val n = minOf(mezcla.size - hecho, b.remaining() / 2)
                    b.asShortBuffer().put(mezcla, hecho, n)
                    val ultimo = hecho + n >= mezcla.size
                    // Each part gets the block time plus the frames already sent. In stereo at
                    // 48,000 Hz, hecho = 2048 shorts is 1024 frames, which adds 21,333 µs. EOS
                    // goes only on the last part of the last block.
                    cod.queueInputBuffer(j, 0, n * 2, t + hecho / canales * 1_000_000L / tasa, if (fin && ultimo) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    hecho += n
                    if (ultimo) break
                }
                if (fin) { finDec = true; return }
            }
        }

        // Con más canales que los pedidos, cada lado es la media de los suyos.
        private fun mezclar(m: ShortArray): ShortArray {
            // Mixing only happens when fewer channels are kept than the source has, and then the
            // output has 2 of them.
            if (canales == canalesFuente) return m
            val tramas = m.size / canalesFuente
            return ShortArray(tramas * 2) { k ->
                val t = k / 2; val lado = k % 2
                var suma = 0; var cuantos = 0
                // Left is the mean of channels 0, 2, 4…, right the mean of 1, 3, 5…; with 6
                // channels, left = (c0 + c2 + c4) / 3.
                for (c in lado until canalesFuente step 2) { suma += m[t * canalesFuente + c]; cuantos++ }
                (suma / maxOf(1, cuantos)).toShort()
            }
        }

        private fun sacar(esperaUs: Long): List<Pair<Long, ByteArray>> {
            // Packets drained earlier into listos come first, followed by the new ones.
            val out = ArrayList(listos).also { listos.clear() }
            while (true) {
                val o = cod.dequeueOutputBuffer(info, esperaUs)
                if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return out
                if (o < 0) continue
                val b = cod.getOutputBuffer(o)!!
                val datos = ByteArray(info.size).also { b.position(info.offset); b.get(it) }
                val fin = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                // The codec-config buffer is kept to build the ADTS header of every later packet;
                // a packet for which AudioTs.adts gives null is not returned.
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) config = datos
                else if (datos.isNotEmpty()) AudioTs.adts(config, datos.size)?.let { out += info.presentationTimeUs to (it + datos) }
                cod.releaseOutputBuffer(o, false)
                if (fin) return out
            }
        }

        fun acabar(): List<Pair<Long, ByteArray>> {
            var i = dec.dequeueInputBuffer(100_000)
            while (i < 0 && !parado) { pasar(); i = dec.dequeueInputBuffer(100_000) }
            if (i >= 0) dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            pasar()
            // Drains until the decoder's end of stream has reached the encoder, then waits up to
            // 100 ms for the final packets.
            while (!finDec && !parado) { listos += sacar(10_000); pasar() }
            return sacar(100_000)
        }

        fun cerrar() {
            runCatching { dec.stop(); dec.release() }
            runCatching { cod.stop(); cod.release() }
        }
    }

    companion object {
        // Códigos bibliográficos y de uso que se escriben de otra forma que la terminológica.
        private val OTROS = mapOf(
            "fre" to "fra", "ger" to "deu", "chi" to "zho", "dut" to "nld", "gre" to "ell", "cze" to "ces",
            "per" to "fas", "rum" to "ron", "slo" to "slk", "esp" to "spa",
        )

        /** Un idioma en su código de tres letras, escrito como venga ("es", "spa", "es-ES"). */
        fun norma(idioma: String): String {
            // Region suffixes are cut, so "es-ES" and "es_ES" both become "es".
            val s = idioma.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
            // An empty code or "und" gives an empty string.
            if (s.isEmpty() || s == "und") return ""
            // Codes in OTROS map directly, e.g. "ger" gives "deu", before Locale is asked.
            OTROS[s]?.let { return it }
            // Locale turns a two-letter code into three letters, e.g. "es" gives "spa"; if it
            // throws, the cleaned input comes back unchanged.
            return try { Locale(s).isO3Language } catch (_: Exception) { s }
        }

        /** ¿Sabe este móvil decodificar ese audio o vídeo? */
        fun puede(mime: String?): Boolean {
            if (mime.isNullOrEmpty()) return false
            return try {
                // Only decoders count and the type match ignores case; any error while listing
                // codecs gives false.
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { c ->
                    !c.isEncoder && c.supportedTypes.any { it.equals(mime, true) }
                }
            } catch (_: Exception) { false }
        }

        /**
         * Mide cuánto tarda este móvil en convertir [n] segundos del vídeo de [dir] desde el
         * segundo [desde]; con [guardar], deja lo convertido en la caché.
         */
        fun medir(contexto: Context, dir: String, n: Int, desde: Double, guardar: Boolean): Any {
            // With guardar, the output goes to medida.ts in the cache directory, replacing an
            // earlier file.
            val salida = if (guardar) File(contexto.cacheDir, "medida.ts").outputStream() else null
            val desdeUs = (desde * 1_000_000).toLong()
            val hasta = desdeUs + n * 1_000_000L
            var bytes = 0L
            val fin = java.util.concurrent.CountDownLatch(1)
            var bien = false
            lateinit var c: Conversor
            // lateinit lets the callback refer to c before it is assigned. The measurement takes
            // the first audio track and re-encodes both video and audio, the audio in stereo.
            c = Conversor(dir, 0, desdeUs, true, false, true) { trozo ->
                if (fin.count > 0) {
                    bytes += trozo.size
                    salida?.write(trozo)
                    // Stops as soon as a chunk reaches the requested end: desde = 10 and n = 30
                    // give hasta = 40,000,000 µs.
                    if (c.hechoUs >= hasta) { c.parar(); fin.countDown() }
                }
            }
            val t0 = System.currentTimeMillis()
            c.empezar { ok -> bien = ok; fin.countDown() }
            // Waits at least 60 s, or 4 s per requested second: n = 30 waits up to 120 s.
            fin.await(maxOf(60L, n * 4L), java.util.concurrent.TimeUnit.SECONDS)
            c.parar()
            salida?.close()
            val ms = System.currentTimeMillis() - t0
            // hecho is in ms of source time: hechoUs minus the start, divided by 1000.
            val hecho = (c.hechoUs - desdeUs) / 1000
            // ritmo is source ms per elapsed ms: 30,000 ms converted in 15,000 ms gives 2.00×;
            // zero elapsed ms gives 0.
            val ritmo = if (ms > 0) hecho.toDouble() / ms else 0.0
            // "fallo" is added only when the conversion did not end well and nothing was
            // converted.
            return "convertidos ${hecho / 1000} s en ${ms / 1000.0} s (${"%.2f".format(Locale.ROOT, ritmo)}× tiempo real, $bytes bytes${if (bien || hecho > 0) "" else ", fallo"})"
        }
    }
}
