/*
 * A zero-argument action that hands one video session and its captured helpers, unchanged, to
 * either seekForward or seekBackward. Both receive the same ten arguments in the same order, so
 * only classId separates the two cases.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

class PantallaReproductorLambda16(
    val video: SesionVideo,
    val timestamp: AtomicLong,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val callback: Function1<*, *>,
    val opciones: Opciones,
    val firstValue: State<*>,
    val secondValue: State<*>,
    val thirdState: MutableState<*>,
    val classId: Int,
) : () -> Any? {
    /**
     * Only 0 selects seekForward, and every other id, negatives included, seeks backward.
     */
    override fun invoke(): Any? = when (classId) {
        0 -> seekForward(video, timestamp, scope, firstState, secondState, callback, opciones, firstValue, secondValue, thirdState)
        else -> seekBackward(video, timestamp, scope, firstState, secondState, callback, opciones, firstValue, secondValue, thirdState)
    }
}
