package com.zaldetec.nativa.reproductor

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import com.zaldetec.nativa.datos.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.tanh

/**
 * Cadena de sonido del reproductor: mezcla a estéreo las pistas de más de dos canales
 * y, si está activado, realza las voces.
 *
 * Solo trata PCM entero de 16 bits o flotante; con otros formatos, o con un número de
 * canales sin coeficientes, [onConfigure] devuelve [AudioFormat.NOT_SET].
 */
class MezclaEstereo : BaseAudioProcessor() {

    /** Mezcla activa; marcada `@Volatile` porque se cambia desde otro hilo que el de sonido. */
    @Volatile
    var activa: Boolean = true

    /** Realce de voces; se cambia en caliente como [activa] y se lee una vez por buffer. */
    @Volatile
    var voces: Boolean = false

    /** El origen ya es estéreo: no se mezcla, solo se realzan las voces si toca. */
    private var estereo: Boolean = false
    private var canales = 2

    /** Coeficientes izquierda / derecha (2 valores por canal de origen) fijados en [onConfigure]. */
    private var coef = FloatArray(0)

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Solo PCM entero de 16 bits o flotante; lo demás no se procesa.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) {
            return AudioFormat.NOT_SET
        }
        // Set before the stereo check so that both processing paths read the right sample size.
        flotante = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        if (inputAudioFormat.channelCount == 2) {
            // coef is left unchanged because the stereo path never reads it.
            estereo = true
            canales = 2
            Log.i("PlayerStream", "REP cadena de sonido: estéreo de origen (voces ${if (voces) "realzadas" else "tal cual"})")
            return inputAudioFormat
        }
        // When inactive, audio with more than two channels is not processed, but stereo still
        // passes through above.
        if (!activa) return AudioFormat.NOT_SET
        val coeficientes = COEFICIENTES[inputAudioFormat.channelCount] ?: return AudioFormat.NOT_SET
        estereo = false
        canales = inputAudioFormat.channelCount
        coef = coeficientes
        Log.i("PlayerStream", "REP cadena de sonido: $canales canales mezclados a estéreo (voces ${if (voces) "realzadas" else "tal cual"})")
        return AudioFormat(inputAudioFormat.sampleRate, 2, inputAudioFormat.encoding)
    }

    /** Realce de voces del estéreo, por trama. Sin voces el buffer se copia tal cual. */
    private fun estereoConVoces(buffer: ByteBuffer) {
        val bytes = buffer.remaining()
        if (bytes == 0) return
        val salida = replaceOutputBuffer(bytes)
        if (!voces) {
            salida.put(buffer)
            salida.flip()
            return
        }
        buffer.order(ByteOrder.nativeOrder())
        // One stereo frame is two samples of 4 bytes (float) or 2 bytes (16-bit).
        val pasoTrama = if (flotante) 8 else 4
        while (buffer.remaining() >= pasoTrama) {
            // Dividing by 32768 maps 16-bit samples into [-1, 1).
            val izq = if (flotante) buffer.float else buffer.short / 32768f
            val der = if (flotante) buffer.float else buffer.short / 32768f
            // La parte media (lo centrado) se realza y la lateral se atenúa.
            val centro = (izq + der) * 0.5f * VOZ
            val lado = (izq - der) * 0.5f * RESTO_ESTEREO
            for (muestra in floatArrayOf(suave(centro + lado), suave(centro - lado))) {
                if (flotante) salida.putFloat(muestra) else salida.putShort(
                    (muestra * 32767f).toInt().coerceIn(-32768, 32767).toShort(),
                )
            }
        }
        // Los bytes sobrantes que no forman una trama pasan sin tocar.
        if (buffer.hasRemaining()) salida.put(buffer)
        salida.flip()
    }

    /** Limitador suave: por encima de 0.9 comprime el nivel con tanh hacia 1. */
    private fun suave(muestra: Float): Float {
        val picos = abs(muestra)
        if (picos <= 0.9f) return muestra
        // Continuous at 0.9 and always below 1. For example, 1.0 becomes 0.9 + 0.1 × tanh(1) ≈
        // 0.976.
        val a = 0.9f + 0.1f * tanh((picos - 0.9f) / 0.1f)
        return if (muestra < 0f) -a else a
    }

    private var flotante = false

    /** La mezcla no cambia la duración. */
    override fun getDurationAfterProcessorApplied(duracionUs: Long): Long = duracionUs

    override fun queueInput(buffer: ByteBuffer) {
        if (estereo) {
            estereoConVoces(buffer)
            return
        }
        val bytesMuestra = if (flotante) 4 else 2
        // For example, 6 channels of 16-bit audio make a 12-byte frame, so 1200 bytes give 100
        // frames and 400 output bytes.
        val tramas = buffer.remaining() / (canales * bytesMuestra)
        // Input shorter than one frame is left unconsumed and produces no output.
        if (tramas == 0) return

        buffer.order(ByteOrder.nativeOrder())
        val salida = replaceOutputBuffer(tramas * 2 * bytesMuestra)
        // Read once so a change from another thread cannot split one buffer between two modes.
        val conVoces = voces
        // With 4 channels there is no centre, so -1 matches no channel and every channel gets
        // RESTO.
        val idxCentro = CENTRO[canales] ?: -1
        repeat(tramas) {
            var izquierda = 0f
            var derecha = 0f
            for (canal in 0 until canales) {
                var muestra = if (flotante) buffer.float else buffer.short / 32768f
                // Con voces, el canal central se realza y el resto se atenúa antes de mezclar.
                if (conVoces) muestra *= if (canal == idxCentro) VOZ else RESTO
                izquierda += muestra * coef[canal * 2]
                derecha += muestra * coef[canal * 2 + 1]
            }
            // Even with GANANCIA, several full-scale channels can add up past 1. For example,
            // FL+FC+BL at 1.0 gives 2.414 × 0.7071 ≈ 1.71, which suave then limits.
            for (muestra in floatArrayOf(suave(izquierda * GANANCIA), suave(derecha * GANANCIA))) {
                if (flotante) salida.putFloat(muestra) else salida.putShort(
                    (muestra * 32767f).toInt().coerceIn(-32768, 32767).toShort(),
                )
            }
        }
        // Any trailing bytes that do not make up a whole frame are consumed here and dropped,
        // unlike the stereo path, which copies them through.
        buffer.position(buffer.limit())
        salida.flip()
    }

    companion object {
        // -3 dB de ganancia tras la mezcla.
        private const val GANANCIA = 0.7071f

        /** -6 dB. */
        private const val MEZCLA_MENOS_6DB = 0.5f

        /** -3 dB. */
        private const val MEZCLA_MENOS_3DB = 0.7071f

        /** Ganancia de la voz (+4 dB) y del resto de canales (-1 dB) al realzar voces. */
        const val VOZ = 1.585f
        const val RESTO = 0.891f

        /** Ganancia de la parte lateral (-2 dB) al realzar voces en un origen estéreo. */
        private const val RESTO_ESTEREO = 0.794f

        /** Índice del canal central según el número de canales. */
        val CENTRO = mapOf(3 to 2, 5 to 2, 6 to 2, 7 to 2, 8 to 2)

        // Coeficientes (izquierda, derecha) de cada canal de origen.
        private val FL = floatArrayOf(1f, 0f)
        private val FR = floatArrayOf(0f, 1f)
        private val FC = floatArrayOf(0.7071f, 0.7071f)
        private val LFE = floatArrayOf(0f, 0f)
        private val BL = floatArrayOf(0.7071f, 0f)
        private val BR = floatArrayOf(0f, 0.7071f)
        private val BC = floatArrayOf(0.5f, 0.5f)
        private val SL = floatArrayOf(0.7071f, 0f)
        private val SR = floatArrayOf(0f, 0.7071f)

        /** Coeficientes de mezcla por número de canales de origen. El LFE se ignora. */
        val COEFICIENTES: Map<Int, FloatArray> = mapOf(
            3 to de(FL, FR, FC),
            4 to de(FL, FR, BL, BR),
            5 to de(FL, FR, FC, BL, BR),
            6 to de(FL, FR, FC, LFE, BL, BR),
            7 to de(FL, FR, FC, LFE, BL, BR, BC),
            8 to de(FL, FR, FC, LFE, BL, BR, SL, SR),
        )

        /** Concatena los coeficientes de cada canal en un solo arreglo. */
        private fun de(vararg partes: FloatArray): FloatArray {
            // The result holds 2 values per channel, in the order given, matching the indices
            // canal * 2 and canal * 2 + 1.
            var todo = FloatArray(0)
            for (parte in partes) todo += parte
            return todo
        }
    }
}
