package com.zaldetec.nativa.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Subida LO JUSTA al foco en los carruseles/listas: si el ítem que tomó el foco ya
 * cabe entero, mover el scroll es 0 (el carril queda quieto). Solo si se sale, se
 * mueve lo justo.
 */
@OptIn(ExperimentalFoundationApi::class)
object LoJusto : BringIntoViewSpec {
    /**
     * offset is the item's start relative to the viewport, and the result is how far to scroll.
     * For example, viewport 1000 and an item at 900 of size 200 give 100.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val start = offset
        val end = offset + size
        return when {
            // This check comes first so that an oversized item shows its start instead of its end.
            size > containerSize -> start                       // más grande que el visor: alinear al inicio
            start >= 0 && end <= containerSize -> 0f            // ya está entero visible: quedarse como está
            start < 0 -> start                                  // se salió por arriba: subir lo justo
            else -> end - containerSize                         // se salió por abajo: bajar lo justo
        }
    }

    /** En modo ligero (`Rendimiento.ligero`) salta sin animar; si no, usa un resorte. */
    override val scrollAnimationSpec: AnimationSpec<Float> get() = if (Rendimiento.ligero) SnapSpec() else spring()
}
