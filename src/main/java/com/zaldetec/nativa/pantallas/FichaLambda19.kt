/*
 * Captures a size, a kind and an untyped item, and each call with a BoxScope, a Boolean, a
 * Composer and an Int forwards all of them to one of three functions.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class FichaLambda19(
    private val size: Float,
    private val kind: Int,
    private val item: Any?,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        p4: Any?,
    ): Any? {
        val p1 = p1 as BoxScope
        val p2 = p2 as Boolean
        val p3 = p3 as Composer
        val p4 = p4 as Int
        // item is cast per branch: kind 0 needs a Gente, kind 1 a JSONObject, any other kind a
        // MutableState, so a mismatch throws ClassCastException.
        return when (kind) {
            0 -> FichaKt.lambdaAvatarGente(size, item as Gente, p1, p2, p3, p4)
            1 -> BuscarBibliotecaKt.lambdaCartelFallback_colorPeliculaVisPequenito(size, item as JSONObject, p1, p2, p3, p4)
            else -> FichaKt.lambdaAnilloResena(size, item as MutableState<*>, p1, p2, p3, p4)
        }
    }
}
