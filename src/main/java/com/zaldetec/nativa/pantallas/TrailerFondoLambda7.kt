/*
 * Holds every argument of a content call and forwards them to trailerFondoContent when classId is
 * 0, or to trailerFondoContentFinal otherwise. The Composer and change flags are supplied when it
 * is invoked.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposición de TrailerFondo; `classId` elige cuál se ejecuta.
class TrailerFondoLambda7(
    private val `scope`: BoxScope,
    private val `fondo`: TrailerFondo,
    private val `titulo`: String,
    private val `modifier`: Modifier,
    private val `mostrar`: Boolean,
    private val `activo`: Boolean,
    private val `onClick`: () -> Unit,
    private val `changed`: Int,
    private val `defaults`: Int,
    private val `classId`: Int
) : Function2<Any?, Any?, Unit> {
    /**
     * Both untyped parameters are cast, so the caller must pass a Composer first and an Int
     * second.
     */
    override fun invoke(composer: Any?, cambios: Any?): Unit = when (`classId`) {
        0 -> trailerFondoContent(`scope`, `fondo`, `titulo`, `modifier`, `mostrar`, `activo`, `onClick`, `changed`, `defaults`, composer as Composer, cambios as Int)
        else -> trailerFondoContentFinal(`scope`, `fondo`, `titulo`, `modifier`, `mostrar`, `activo`, `onClick`, `changed`, `defaults`, composer as Composer, cambios as Int)
    }
}
