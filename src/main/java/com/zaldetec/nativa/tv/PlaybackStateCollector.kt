package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Vigilante
import com.zaldetec.nativa.reproductor.Reproductor

import kotlinx.coroutines.flow.FlowCollector

/**
 * Sigue si el vídeo debe reproducirse: al apagarse pausa y avisa al vigilante;
 * al encenderse, en directo y sin estar en el pasado, vuelve al borde en vivo
 * y reanuda.
 */
class PlaybackStateCollector(private val rep: Reproductor) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
                if (!value) {
                    rep.pausar()
                    // The watcher is told of a pause only when value is false; true emissions
                    // never call it.
                    Vigilante.alPausar(true)
                } else {
                    // En directo y sin estar viendo el pasado, salta a la posición por defecto.
                    if ((rep.directo && !rep.pasado)) rep.jugador.seekToDefaultPosition()
                    // Playback resumes on every true emission, even when no seek happened.
                    rep.jugador.playWhenReady = true
                }
    }
}
