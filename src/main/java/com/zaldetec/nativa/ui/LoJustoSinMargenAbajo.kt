package com.zaldetec.nativa.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Como [LoJusto], pero al bajar descuenta [margenAbajo] px del desplazamiento cuando
 * el ítem sobresale poco por el borde inferior.
 */
@OptIn(ExperimentalFoundationApi::class)
class LoJustoSinMargenAbajo(private val margenAbajo: Float) : BringIntoViewSpec {
    /**
     * With margenAbajo 20 and a viewport of 1000, an item ending at 1030 scrolls 10 instead of 30,
     * and one ending at 1010 stays put.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val base = LoJusto.calculateScrollDistance(offset, size, containerSize)
        if (base <= 0f) return base
        if (offset < 0) return base                                 // se salió por arriba: manda LoJusto
        val itemBottom = offset + size
        val queda = itemBottom - margenAbajo - containerSize        // px bajo el borde descontando el margen
        // The shorter scroll only applies to overhangs up to twice margenAbajo; beyond that the
        // full base distance is used.
        if (queda <= margenAbajo) {
            return if (queda < 0f) 0f else queda                    // nunca negativo
        }
        return base
    }

    /** Mismo criterio que [LoJusto.scrollAnimationSpec]. */
    override val scrollAnimationSpec: AnimationSpec<Float> get() = if (Rendimiento.ligero) SnapSpec() else spring()
}
