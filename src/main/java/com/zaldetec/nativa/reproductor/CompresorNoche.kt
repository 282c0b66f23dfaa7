package com.zaldetec.nativa.reproductor

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import com.zaldetec.nativa.datos.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.tanh

/**
 * «Modo noche»: comprime el sonido para que los diálogos se oigan con el volumen
 * a mínimos — sube lo bajo, baja lo alto con un ratio 4:1.
 *
 * Tras la compresión se aplica una ganancia de 10 dB y todo pasa por un suavizador
 * de picos con tanh ([limitar]). Procesa PCM 16/float y deja pasar el resto sin tocar.
 */
@OptIn(UnstableApi::class)
class CompresorNoche : BaseAudioProcessor() {

    /** Apagado, el sonido pasa sin tocar. */
    @Volatile
    var encendido = false

    private var canales = 2
    private var flotante = false

    private var ataque = 0f
    private var suelta = 0f
    private var envolvente = 0f
    private var muestras = FloatArray(2)

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Any other encoding returns NOT_SET, so the processor stays inactive and its audio passes
        // through untouched.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) return AudioFormat.NOT_SET
        val encoding = inputAudioFormat.encoding
        canales = inputAudioFormat.channelCount
        flotante = encoding == C.ENCODING_PCM_FLOAT
        // One-pole smoothing coefficients. At 48000 Hz, a 5 ms attack spans 240 samples, giving
        // exp(-1/240) ≈ 0.9958. A 150 ms release spans 7200 samples, giving ≈ 0.99986.
        ataque = Math.exp(-1.0 / (inputAudioFormat.sampleRate * ATAQUE_MS / 1000.0)).toFloat()
        suelta = Math.exp(-1.0 / (inputAudioFormat.sampleRate * SUELTA_MS / 1000.0)).toFloat()
        muestras = FloatArray(canales)
        Log.i(
            "PlayerStream",
            "REP cadena de sonido: compresor del modo noche con $canales canales " +
                "a ${inputAudioFormat.sampleRate} Hz (${if (encendido) "puesto" else "quitado"})",
        )
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val restantes = inputBuffer.remaining()
        if (restantes == 0) return
        // The output holds exactly as many bytes as the input, because each sample is rewritten at
        // the same width.
        val salida = replaceOutputBuffer(restantes)
        if (!encendido) {
            salida.put(inputBuffer)
            salida.flip()
            return
        }
        // Multi-byte samples are read in the platform's native byte order.
        inputBuffer.order(ByteOrder.nativeOrder())
        val bytesMuestra = canales * (if (flotante) 4 else 2)
        // Con canal central (los diálogos) se realza el centro (+4 dB) y se
        // bajan algo los demás (-1 dB).
        val centro = MezclaEstereo.CENTRO[canales] ?: -1
        // Only whole frames are processed. A trailing partial frame is copied unchanged
        // afterwards.
        while (inputBuffer.remaining() >= bytesMuestra) {
            var entrada = 0f
            for (c in 0 until canales) {
                val s = if (flotante) inputBuffer.getFloat() else inputBuffer.short / 32768f
                muestras[c] = if (centro >= 0) s * (if (c == centro) 1.585f else 0.891f) else s
                entrada = max(entrada, abs(muestras[c]))
            }
            // Envolvente con memoria: sube deprisa, baja despacio.
            val coef = if (entrada > envolvente) ataque else suelta
            // The envelope follows the loudest channel of each frame, so every channel gets the
            // same gain and the balance between them is kept.
            envolvente = entrada + coef * (envolvente - entrada)
            val db = 20f * log10(max(envolvente, 1e-6f))
            // Example: an envelope at -10 dB is 20 dB over the threshold, so attenuation is 0.75 ×
            // 20 = 15 dB. The gain is then 10 - 15 = -5 dB (×0.56). Below -30 dB the gain is a
            // plain +10 dB (×3.16).
            val atenuacion = if (db > UMBRAL_DB) (1f - 1f / RATIO) * (db - UMBRAL_DB) else 0f
            val ganancia = 10f.pow((GANANCIA_DB - atenuacion) / 20f)
            for (c in 0 until canales) {
                val v = limitar(muestras[c] * ganancia)
                if (flotante) salida.putFloat(v)
                else salida.putShort((v * 32767f).toInt().coerceIn(-32768, 32767).toShort())
            }
        }
        if (inputBuffer.hasRemaining()) salida.put(inputBuffer)
        salida.flip()
    }

    /** Suaviza un pico en vez de cortarlo: por encima de [TECHO] la curva se
     *  funde con tanh hacia el fondo de escala. */
    private fun limitar(v: Float): Float {
        val a = abs(v)
        if (a <= TECHO) return v
        // At a = TECHO, tanh(0) is 0, so the curve joins the straight line without a jump. As a
        // grows it approaches 1, so the output never exceeds full scale.
        val suave = TECHO + (1f - TECHO) * tanh((a - TECHO) / (1f - TECHO))
        return if (v < 0f) -suave else suave
    }

    /**
     * Clearing the envelope stops the level from before a flush from setting the gain for the next
     * audio.
     */
    override fun onFlush() { envolvente = 0f }
    override fun onReset() { envolvente = 0f }

    override fun getDurationAfterProcessorApplied(durationUs: Long) = durationUs

    companion object {
        const val UMBRAL_DB = -30f
        const val GANANCIA_DB = 10f
        const val RATIO = 4f
        const val ATAQUE_MS = 5.0
        const val SUELTA_MS = 150.0
        // Nivel desde el que se suavizan los picos (unos -3 dBFS).
        val TECHO = 10f.pow(-0.15f)
    }
}
