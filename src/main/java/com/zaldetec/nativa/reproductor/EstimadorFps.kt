package com.zaldetec.nativa.reproductor

/**
 * Estima los fps del vídeo a partir de los tiempos de 24 cuadros: toma la mediana de
 * los intervalos entre 4 y 120 ms y, si queda a menos del 1,5% de un fps conocido,
 * se queda con ese.
 */
class EstimadorFps(
    private val alSaber: (Float) -> Unit,
) {
    private val tiempos = ArrayList<Long>()
    @Volatile private var activo = false

    @Synchronized fun empezar() {
        tiempos.clear()
        activo = true
    }

    fun parar() {
        activo = false
    }

    fun ver(tiempoUs: Long) {
        if (!activo) return
        synchronized(this) {
            // Checked again under the lock, because another call may have ended the estimate after
            // the unlocked check above.
            if (!activo) return
            tiempos.add(tiempoUs)
            if (tiempos.size < 24) return
            // One-shot: it stops after 24 times even when fewer than 12 intervals pass the filter
            // and nothing is reported.
            activo = false
            val candidatos = tiempos.sorted()
            val intervalos = (1 until candidatos.size)
                .map { candidatos[it] - candidatos[it - 1] }
                .filter { it in 4_000L..120_000L }
            if (intervalos.size < 12) return
            val mediana = intervalos.sorted()[intervalos.size / 2]
            // Example: a median of 41708 µs gives about 23.976 fps, which snaps to 23.976.
            var fps = 1_000_000f / mediana
            val real = CONOCIDOS.minByOrNull { kotlin.math.abs(it - fps) } ?: fps
            if (kotlin.math.abs(real - fps) / real < 0.015f) fps = real
            alSaber(fps)
        }
    }

    companion object {
        private val CONOCIDOS = floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 48f, 50f, 59.94f, 60f)
    }
}
