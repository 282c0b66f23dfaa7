package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.State
import com.zaldetec.nativa.datos.Vigilante
import kotlinx.coroutines.flow.FlowCollector

internal class GuardarAlPausar(private val rep: Reproductor, private val op: Opciones, private val s: SesionVideo, private val dur: State<Long>, private val pos: State<Long>) : FlowCollector<Boolean> {

        override suspend fun emit(it: Boolean) {
            // Only false acts: pause first, then save progress, then notify the watcher and whoever
            // asked for the name of what went to the background. True is ignored.
            if (!it) {
                rep.pausar()
                guardar(op, s, dur, pos)
                Vigilante.alPausar(true)
                s.nombreDeFondo?.invoke(s.titulo)
            }
        }
    }
