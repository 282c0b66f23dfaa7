/*
 * A zero-argument action whose five untyped slots are cast according to classId. Ids 0 and 1 pass
 * a callback, options, a video session and two states to openNext or openPrevious. Any other id
 * expects a language subtitle, a player and three callbacks.
 */
package com.zaldetec.nativa.reproductor

import androidx.compose.runtime.State

class PantallaReproductorLambda32(
    val first: Any,
    val second: Any,
    val third: Any,
    val fourth: Any,
    val fifth: Any,
    val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> openNext(first as Function0<*>, second as Opciones, third as SesionVideo, fourth as State<*>, fifth as State<*>)
        1 -> openPrevious(first as Function0<*>, second as Opciones, third as SesionVideo, fourth as State<*>, fifth as State<*>)
        else -> selectLanguageSubtitle(first as SubDeIdioma, second as Reproductor, third as Function1<*, *>,
            fourth as Function1<*, *>, fifth as Function1<*, *>)
    }
}
