package com.zaldetec.nativa.reproductor

import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import com.zaldetec.nativa.datos.Aparato
import com.zaldetec.nativa.datos.Planes

/**
 * Ventana flotante (imagen sobre imagen) del reproductor que está sonando.
 */
object VentanaFlotante {
    /** Clave del ajuste del aparato que enciende o apaga la ventana flotante. */
    const val AJUSTE = "ventana_flotante"

    /** Se llama cada vez que cambia algo que decide si la ventana flotante se quiere o cómo se ve. */
    var alCambiar: (() -> Unit)? = null

    /** Si este aparato admite la ventana flotante. */
    @Volatile var enEsteAparato: Boolean = false

    /** El último reproductor puesto; es el que se muestra en la ventana flotante. */
    var actual: Reproductor? = null
        private set

    /** Si la app se está mostrando ahora dentro de la ventana flotante. */
    var dentro: Boolean by mutableStateOf(false)

    /** ¿Se admite la ventana flotante? Según el aparato, el plan y el ajuste. */
    fun permitida(): Boolean = enEsteAparato && Planes.ventanaFlotante() && Aparato.si(AJUSTE, true)

    /**
     * Buffering counts as playing, so a stall mid-stream does not drop the wish for the floating
     * window; no window is wanted before the first frame or after an error.
     */
    fun sonando(reproductor: Reproductor): Boolean {
        val jugador = reproductor.jugador
        return jugador.playWhenReady && reproductor.primerFotograma && reproductor.error == null &&
            (jugador.playbackState == Player.STATE_READY || jugador.playbackState == Player.STATE_BUFFERING)
    }

    // Avisa a [alCambiar] cuando cambia algo del reproductor que afecta a la ventana flotante.
    private val oyente = object : Player.Listener {
        override fun onIsPlayingChanged(jugando: Boolean) { alCambiar?.invoke() }
        override fun onPlayWhenReadyChanged(
            mandas: Boolean,
            motivo: Int
        ) { alCambiar?.invoke() }
        override fun onPlaybackStateChanged(estado: Int) { alCambiar?.invoke() }
        override fun onVideoSizeChanged(tamaño: VideoSize) { alCambiar?.invoke() }
        override fun onRenderedFirstFrame() { alCambiar?.invoke() }
    }

    /** Límites de la proporción de la ventana. */
    private const val MAS_ANCHA = 2.39
    /**
     * This is 1/2.39, so the allowed ratio is symmetric between wide and tall.
     */
    private const val MAS_ALTA = 0.41841004184100417

    fun proporcion(): Rational {
        val tamaño = actual?.jugador?.videoSize
        // Before the video size is known, width and height are 0, so 16:9 is used.
        val razón = if (tamaño != null && tamaño.width > 0 && tamaño.height > 0) {
            // Non-square pixels are corrected here; for example, 720x576 with a pixel ratio of
            // 1.4222 gives about 1.78.
            tamaño.width.toDouble() * tamaño.pixelWidthHeightRatio / tamaño.height
        } else {
            16.0 / 9.0
        }
        // Un pelo por dentro de los límites.
        val acotada = razón.coerceIn(MAS_ALTA + 0.001, MAS_ANCHA - 0.001)
        // Four decimals are kept; for example, 16/9 becomes 17777/10000. The 0.001 margin keeps
        // the truncated value inside the limits.
        return Rational((acotada * 10_000).toInt(), 10_000)
    }

    /** ¿Se quiere pasar a la ventana flotante ahora? */
    fun quiere(): Boolean {
        val pieza = actual ?: return false
        return permitida() && sonando(pieza)
    }

    /** Pausa o reanuda; en directo, al reanudar sin haber ido atrás, salta al punto en vivo. */
    fun pulsaste() {
        val pieza = actual ?: return
        if (pieza.jugador.playWhenReady) {
            pieza.pausar()
            return
        }
        if (pieza.directo && !pieza.pasado) {
            // On live with no rewind, resuming jumps to the live edge instead of playing stale
            // content.
            pieza.jugador.seekToDefaultPosition()
        }
        pieza.jugador.playWhenReady = true
    }

    fun poner(ruiseñor: Reproductor) {
        // The previous player is unhooked so its events stop triggering alCambiar.
        actual?.jugador?.removeListener(oyente)
        actual = ruiseñor
        ruiseñor.jugador.addListener(oyente)
        // When already inside the window, the new player takes over audio focus handling.
        if (dentro) focoDelAudio(true)
        alCambiar?.invoke()
    }

    fun quitar(ruiseñor: Reproductor) {
        // A late disposal of an older player must not clear a newer one already put in its place.
        if (actual !== ruiseñor) return
        ruiseñor.jugador.removeListener(oyente)
        actual = null
        alCambiar?.invoke()
    }

    /** Vuelve a poner los mismos atributos de audio, indicando si el reproductor maneja el foco del audio. */
    fun focoDelAudio(devolver: Boolean) {
        val jugador = actual?.jugador ?: return
        try {
            // The same attributes are reapplied only to change the focus flag.
            jugador.setAudioAttributes(jugador.audioAttributes, devolver)
        } catch (nada: Exception) {
        }
    }
}
