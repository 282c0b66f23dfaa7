package com.zaldetec.nativa.reproductor

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

import com.zaldetec.nativa.datos.Log

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pieza de audio del reproductor nativo. Las pistas PCM de 6 u 8 canales se mandan por la salida
 * como Dolby Digital 5.1 (AC3) codificado con FFmpeg. Si ya vienen en Dolby Digital se pasan tal
 * cual.
 *
 * Falla a lo seguro. Si la conversión no se inicia, la pista pasa tal cual. Y si la salida no
 * acepta el AC3 convertido se vuelve a la pista original.
 *
 * Ajustes: "siempre" se convierte todo. "nunca" se manda tal cual. Con cualquier otro ajuste solo
 * se convierte cuando hay amplificador y el aparato no acepta PCM multicanal directo. Nunca se
 * convierte si no hay FFmpeg o si no está permitido.
 */
@OptIn(UnstableApi::class)
class AudioAc3(
    private val contexto: Context,
    sink: AudioSink,
    private val modo: String,
    private val amplificador: () -> Boolean,
    private val permitido: () -> Boolean
) : ForwardingAudioSink(sink) {

    /** Avisa cuando la conversión se activa (true) o se desactiva (false). */
    var alCambiar: ((Boolean) -> Unit)? = null

    /**
     * Only configure and reset change this, and alCambiar fires only on a real switch between on
     * and off.
     */
    @Volatile var activo = false
        private set

    private var h = 0L
    private var canales = 0
    private var flotante = false
    private val tiempo = LongArray(1)
    /**
     * This is the shared target for every pull from the encoder, so pasar copies each chunk out of
     * it before the next pull.
     */
    private val trama: ByteBuffer = ByteBuffer.allocateDirect(8192).order(ByteOrder.nativeOrder())
    private var copia: ByteBuffer? = null

    /**
     * This holds an AC3 chunk the output refused. It must be written before anything new is
     * pulled, so order and timestamps stay intact.
     */
    private var pendiente: ByteBuffer? = null
    private var pendientePts = 0L
    /**
     * This makes repeated playToEndOfStream calls finish the encoder only once.
     */
    private var terminado = false
    /**
     * This is set when end of stream could not be passed on because AC3 was still pending; isEnded
     * retries it.
     */
    private var finPendiente = false

    private fun dolby(mime: String?) = mime == MimeTypes.AUDIO_AC3 || mime == MimeTypes.AUDIO_E_AC3 ||
        mime == MimeTypes.AUDIO_E_AC3_JOC

    private fun formatoAc3(frecuencia: Int) = Format.Builder()
        .setSampleMimeType(MimeTypes.normalizeMimeType(MimeTypes.AUDIO_AC3))
        .setChannelCount(6)
        .setSampleRate(frecuencia)
        .build()

    /** ¿Se convierte? true = se codifica a Dolby Digital. */
    private fun convertir(formato: Format): Boolean {
        // Only raw PCM is converted, so Dolby input keeps passing through untouched.
        if (formato.sampleMimeType != MimeTypes.AUDIO_RAW) return false
        val f = formato.sampleRate
        if (formato.pcmEncoding != AudioFormat.ENCODING_PCM_16BIT &&
            formato.pcmEncoding != AudioFormat.ENCODING_PCM_FLOAT) return false
        if (formato.channelCount != 6 && formato.channelCount != 8) return false
        val opcion = modo
        if (opcion == "nunca") return false                // no se tocan estas pistas
        if (!FfmpegVideo.disponible || !permitido()) return false
        // This asks the wrapped sink directly, bypassing this class's own getFormatSupport.
        // Without direct AC3 support the converted audio would have nowhere to go.
        if (super.getFormatSupport(formatoAc3(f)) != AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY) return false
        if (opcion == "siempre") return true               // el usuario quiere la pista codificada
        // resto: solo con amplificador y cuando el aparato no acepta PCM multicanal directo
        return amplificador() && !pcmMulticanal(f)
    }

    /** ¿Acepta el aparato PCM 5.1 en directo? */
    @Suppress("DEPRECATION")
    private fun pcmMulticanal(frecuencia: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true  // ahí no se sabe: se supone que sí
        return try {
            val formato = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(frecuencia)
                .setChannelMask(AudioFormat.CHANNEL_OUT_5POINT1)
                .build()
            val atributos = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            AudioTrack.isDirectPlaybackSupported(formato, atributos)
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * This clears all encoder state for the next configure. It leaves activo alone, because
     * callers handle that and its notification.
     */
    private fun cerrar() {
        if (h != 0L) FfmpegVideo.nAc3Cerrar(h)
        h = 0L
        pendiente = null
        terminado = false
        finPendiente = false
    }

    override fun supportsFormat(format: Format): Boolean =
        getFormatSupport(format) != AudioSink.SINK_FORMAT_UNSUPPORTED

    /**
     * Con "siempre", las pistas comprimidas de más de 2 canales que no son Dolby se anuncian como
     * no soportadas.
     */
    override fun getFormatSupport(format: Format): Int {
        val mime = format.sampleMimeType
        // These formats are refused here so they are not handed to the output in compressed form.
        if (modo == "siempre" && mime != MimeTypes.AUDIO_RAW &&
            !dolby(mime) && format.channelCount > 2 && FfmpegVideo.disponible && permitido()) {
            return AudioSink.SINK_FORMAT_UNSUPPORTED
        }
        return super.getFormatSupport(format)
    }

    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        // Always start from a closed encoder, so the previous format's state cannot reach the new
        // one.
        cerrar()
        if (convertir(inputFormat)) {
            h = FfmpegVideo.nAc3Nuevo(inputFormat.sampleRate)
            if (h != 0L) {
                try {
                    // A buffer size of 0 asks the sink for its own default, since the caller's
                    // size was meant for PCM.
                    super.configure(formatoAc3(inputFormat.sampleRate), 0, null)
                    canales = inputFormat.channelCount
                    flotante = inputFormat.pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT
                    activo = true
                    Log.i("PlayerStream", "REP audio de $canales canales (${inputFormat.sampleRate} Hz) a " +
                        "Dolby Digital 5.1 (AC3, 640 kb/s) · Ajustes: $modo")
                    alCambiar?.invoke(true)
                    return
                } catch (e: AudioSink.ConfigurationException) {
                    Log.w("PlayerStream", "REP la salida no acepta el AC3 convertido: ${e.message}")
                    // When the sink refuses AC3, the encoder is closed and the PCM format is
                    // configured below instead.
                    FfmpegVideo.nAc3Cerrar(h)
                    h = 0L
                }
            }
        }
        if (activo) alCambiar?.invoke(false)
        activo = false
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    /**
     * Saca del codificador y pasa a la salida todo lo que pueda. Devuelve false si la salida no
     * acepta más y queda un trozo pendiente.
     */
    private fun pasar(): Boolean {
        while (true) {
            val p = pendiente
            if (p != null) {
                // Each chunk counts as one access unit. A refused chunk stays pending and is
                // retried first on the next call.
                if (!super.handleBuffer(p, pendientePts, 1)) return false   // la salida no da para más
                pendiente = null
            }
            val n = FfmpegVideo.nAc3Sacar(h, trama, tiempo)
            // A non-positive count means there is nothing more to pull right now.
            if (n <= 0) return true
            // This uses a fresh buffer per chunk, because pendiente may hold it across calls while
            // trama is reused.
            val copia = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder())
            trama.position(0).limit(n)
            copia.put(trama).flip()
            trama.clear()
            pendiente = copia
            pendientePts = tiempo[0]
        }
    }

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        if (!activo) return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        // Returning false makes the caller offer this same PCM buffer again later.
        if (!pasar()) return false                                        // aún queda AC3 sin pasar
        // With empty input, just drain the encoder and accept.
        if (!buffer.hasRemaining()) {
            pasar()
            return true
        }
        // El codificador recibe tramas completas de PCM: canales × 2 o 4 octetos.
        val frameSize = canales * (if (flotante) 4 else 2)
        val remaining = buffer.remaining()
        val frames = remaining / frameSize
        // Si el trozo no es directo se copia a un hueco directo que se reutiliza mientras quepa.
        val src = if (buffer.isDirect) buffer else {
            val reuse = copia?.takeIf { it.capacity() >= remaining }
                ?: ByteBuffer.allocateDirect(remaining * 2).order(ByteOrder.nativeOrder()).also { copia = it }
            reuse.clear(); reuse.put(buffer.duplicate()); reuse.flip()
            reuse
        }
        // The position is passed because src may be the caller's own direct buffer with a nonzero
        // position.
        FfmpegVideo.nAc3Meter(h, src, src.position(), frames, canales, flotante, presentationTimeUs)
        // The whole buffer is marked consumed so the caller moves on.
        buffer.position(buffer.limit())
        // The result is ignored because the input is already taken; a refused chunk just stays
        // pending.
        pasar()
        return true
    }

    /**
     * AC3 still waiting for the output counts as pending data.
     */
    override fun hasPendingData(): Boolean = super.hasPendingData() || (activo && pendiente != null)

    override fun isEnded(): Boolean {
        if (!activo) return super.isEnded()
        if (finPendiente) {
            if (!pasar()) return false                    // aún queda un trozo pendiente
            finPendiente = false
            // End of stream reaches the wrapped sink only after all the AC3 got through.
            super.playToEndOfStream()
        }
        return super.isEnded()
    }

    /**
     * Fin de la pista. Se vacía el codificador; si la salida no acepta todo el AC3, el fin se pide
     * más tarde desde isEnded.
     */
    override fun playToEndOfStream() {
        if (!activo) {
            super.playToEndOfStream()
            return
        }
        if (!terminado) {
            FfmpegVideo.nAc3Terminar(h)
            terminado = true
        }
        if (pasar()) super.playToEndOfStream() else finPendiente = true
    }

    override fun reset() {
        super.reset()
        cerrar()
        // Notify only if conversion was actually on.
        if (activo) alCambiar?.invoke(false)
        activo = false
    }

    override fun flush() {
        super.flush()
        // Flush keeps the encoder open and only drops what it holds, so the format stays
        // configured.
        if (activo) FfmpegVideo.nAc3Vaciar(h)
        pendiente = null
        terminado = false
        finPendiente = false
    }

    override fun release() {
        super.release()
        cerrar()
    }
}
