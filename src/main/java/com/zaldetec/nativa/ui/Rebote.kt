/*
 * Gives a vertical list an elastic overscroll as a nested scroll connection. Drag movement the
 * list leaves unused piles up in `fuera`, damped as it nears `tope`, and a spring pulls it back to
 * zero. Drag events count only while `dedo` is true, and `suelto` starts the return when the
 * finger lifts.
 */
package com.zaldetec.nativa.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Arrastre con “temblor” al llegar al tope de la lista (efecto elástico).
 */
internal class Rebote(
    val alcance: CoroutineScope,
    val tope: Float,
) : NestedScrollConnection {
    /**
     * Stretch in pixels, positive when pulled down; drags keep it within -tope..tope.
     */
    var fuera by mutableFloatStateOf(0f)
    var dedo = false

    private var vuelve: Job? = null

    /**
     * Cancels any running return, then springs fuera from its current value to 0 with this initial
     * velocity, writing each frame back.
     */
    fun volver(velocidad: Float = 0f) {
        vuelve?.cancel()
        vuelve =
            alcance.launch {
                animate(
                    fuera,
                    0f,
                    initialVelocity = velocidad,
                    animationSpec =
                        spring(dampingRatio = 0.7f, stiffness = 240f),
                ) { v, _ -> fuera = v }
            }
    }

    fun suelto() {
        // Nothing to do if there is no stretch or a return is already running.
        if (fuera == 0f || vuelve?.isActive == true) return
        volver()
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!dedo || source != NestedScrollSource.Drag) return Offset.Zero
        vuelve?.cancel()
        val f = fuera
        // A drag against the stretch shrinks it before the list scrolls. With fuera 30 and
        // available.y -50, nuevo is -20 and the sign flips, so fuera becomes 0 and only -30 is
        // consumed.
        if (f != 0f && available.y != 0f &&
            (available.y > 0f) != (f > 0f)
        ) {
            val nuevo = f + available.y
            if ((nuevo > 0f) == (f > 0f) && nuevo != 0f) {
                fuera = nuevo
                return Offset(0f, available.y)
            }
            fuera = 0f
            return Offset(0f, -f)
        }
        return Offset.Zero
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (!dedo || source != NestedScrollSource.Drag || abs(available.y) < 0.5f) {
            return Offset.Zero
        }
        // Damping drops linearly from 0.5. Halfway to tope it is 0.25, so a 20 px leftover adds 5
        // px.
        val freno = 0.5f * (1f - (abs(fuera) / tope).coerceIn(0f, 1f))
        fuera = (fuera + available.y * freno).coerceIn(-tope, tope)
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (fuera == 0f) return Velocity.Zero
        volver()
        return Velocity(0f, available.y)
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // A fast fling that reaches the edge with no stretch starts a bounce at a fifth of the
        // leftover speed, capped at 3200.
        if (abs(available.y) > 150f && fuera == 0f) {
            volver((available.y * 0.2f).coerceIn(-3200f, 3200f))
        }
        return Velocity(0f, available.y)
    }
}
