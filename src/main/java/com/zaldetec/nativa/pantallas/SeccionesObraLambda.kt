/*
 * A single-argument callback bound to one Obra: kind 0 reads the argument as a
 * DisposableEffectScope for obraDisposeEffect, and other kinds read it as an image load error for
 * obraImageError.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.DisposableEffectScope
import coil3.compose.AsyncImagePainter
import com.zaldetec.nativa.catalogo.Obra

public class SeccionesObraLambda(
    private val obra: Obra,
    private val kind: Int
) : Function1<Any?, Any?> {

    /**
     * A null argument or one of the wrong type makes the cast throw instead of reaching the
     * target.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> obraDisposeEffect(obra, arg as DisposableEffectScope)
            else -> obraImageError(obra, arg as AsyncImagePainter.State.Error)
        }
    }
}
