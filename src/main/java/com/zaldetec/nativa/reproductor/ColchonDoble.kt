package com.zaldetec.nativa.reproductor

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * El colchón de carga de Media3 con umbrales propios para lo normal y para el directo.
 */
@UnstableApi
class ColchonDoble : DefaultLoadControl(DefaultAllocator()) {
    /** Si es false, se comporta como el normal. */
    @Volatile var porElMotor = true

    /** Con el mínimo puesto, fuera de directo solo se carga hasta MINIMO_US. */
    @Volatile var minimo = false

    /** Reproducción en directo. */
    @Volatile private var enDirecto = false

    /** ¿Se está esperando tras un parón? */
    @Volatile private var enParon = false
    /** Cuándo empezó la espera tras el parón (ms); 0 si no se espera. */
    @Volatile private var esperaDesde = 0L
    /** Parones en directo. Cada uno sube el colchón exigido para volver a arrancar. */
    @Volatile private var parones = 0

    /**
     * Arranque en directo: hace falta el colchón exigido por los parones, o llegar al tope de
     * memoria, o llevar ESPERA_MAX_MS esperando.
     */
    private fun empezarDirecto(i: LoadControl.Parameters): Boolean {
        // A stall is counted once, because enParon stays set until playback starts again.
        if (i.rebuffering && !enParon) {
            enParon = true
            parones++
            esperaDesde = reloj()
        }
        // After two stalls, playback starts at 6 s buffered, at 48 MiB allocated, or after 15 s of
        // waiting.
        val salgo = i.bufferedDurationUs >= exigidoDirectoUs(parones) ||
            (allocator as DefaultAllocator).totalBytesAllocated >= POR_EL_MOTOR ||
            (esperaDesde > 0 && reloj() - esperaDesde >= ESPERA_MAX_MS)
        if (salgo) {
            enParon = false
            esperaDesde = 0L
        }
        return salgo
    }

    /** Reloj en milisegundos. */
    internal var reloj: () -> Long = { System.currentTimeMillis() }

    /** Entra o sale del directo y pone a cero la cuenta de parones. */
    fun paraDirecto(on: Boolean) {
        enDirecto = on
        // Entering or leaving live clears the stall count, so the required buffer goes back to 2
        // s.
        parones = 0
        enParon = false
        esperaDesde = 0L
    }

    /** Cuenta un corte más en directo. */
    fun unCorteMas() { if (enDirecto) parones++ }

    override fun shouldContinueLoading(i: LoadControl.Parameters): Boolean {
        // With porElMotor off, both decisions fall back to the default control.
        if (!porElMotor) return super.shouldContinueLoading(i)
        // The load targets are 30 s in live, 3 s with the minimum and 12 s otherwise, and the
        // memory cap applies to all of them.
        val tope = when {
            enDirecto -> DIRECTO_US
            minimo -> MINIMO_US
            else -> 12_000_000L
        }
        return i.bufferedDurationUs < tope &&
            (allocator as DefaultAllocator).totalBytesAllocated < POR_EL_MOTOR   // tope de memoria
    }

    override fun shouldStartPlayback(i: LoadControl.Parameters): Boolean {
        if (!porElMotor) return super.shouldStartPlayback(i)
        if (enDirecto) return empezarDirecto(i)
        // Outside live, playback starts at 1 s buffered, at 2 s after a rebuffer, at the memory
        // cap, or whenever the default control would start.
        val suelo = if (i.rebuffering) 2_000_000L else 1_000_000L
        return i.bufferedDurationUs >= suelo ||
            (allocator as DefaultAllocator).totalBytesAllocated >= POR_EL_MOTOR ||
            super.shouldStartPlayback(i)
    }

    companion object {
        /** Tope de memoria del colchón (48 MiB). */
        const val POR_EL_MOTOR = 48 * 1024 * 1024
        /** Colchón con el mínimo puesto. */
        const val MINIMO_US = 3_000_000L

        /**
         * Colchón exigido para arrancar en directo según los parones: 2, 4, 6 y después 8
         * segundos.
         */
        fun exigidoDirectoUs(parones: Int): Long = when {
            parones <= 0 -> 2_000_000L
            parones == 1 -> 4_000_000L
            parones == 2 -> 6_000_000L
            else -> 8_000_000L
        }
        /** Tope del colchón en directo. */
        const val DIRECTO_US = 30_000_000L
        /** Espera máxima tras un parón en directo antes de arrancar igualmente. */
        const val ESPERA_MAX_MS = 15_000L
    }
}
