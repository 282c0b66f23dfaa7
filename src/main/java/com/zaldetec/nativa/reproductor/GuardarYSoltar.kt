/*
 * When its effect leaves composition, saves the playback progress and only then releases the
 * player, so the save still reads the last duration and position.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class GuardarYSoltar(private val rep: Reproductor, private val op: Opciones, private val s: SesionVideo, private val dur: State<Long>, private val pos: State<Long>) : DisposableEffectResult {

        override fun dispose() {
            guardar(op, s, dur, pos); rep.soltar()
        }
    }
