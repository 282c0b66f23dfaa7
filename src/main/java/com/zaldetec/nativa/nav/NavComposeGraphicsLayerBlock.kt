/*
 * Bundles the shared float array, navegador, elemento and a State that holds a graphics-layer
 * block, so that one instance can serve as a graphicsLayer lambda. classId 0 runs
 * elementoGraphicsLayer and any other value runs elementoContentGraphicsLayer. Both receive the
 * same captured values plus the GraphicsLayerScope passed to invoke.
 */
package com.zaldetec.nativa.nav

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

// classId selects which graphics layer block this instance runs.
internal class NavComposeGraphicsLayerBlock(
    private val values: FloatArray,
    private val navegador: Navegador,
    private val elemento: ElementoUi,
    private val state: State<Function1<GraphicsLayerScope, Unit>>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> elementoGraphicsLayer(
                values,
                navegador,
                elemento,
                state,
                p1 as GraphicsLayerScope
            )
            else -> elementoContentGraphicsLayer(
                values,
                navegador,
                elemento,
                state,
                p1 as GraphicsLayerScope
            )
        }
    }
}
