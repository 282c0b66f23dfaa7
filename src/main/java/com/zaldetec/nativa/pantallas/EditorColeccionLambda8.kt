/*
 * Supplies composable content as a function of Composer and change flags. It forwards the captured
 * app, catalogos, elevacion and cambios to one of two section builders.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

/** Contenido componible de una sección de catálogos; [kind] elige la variante. */
internal class EditorColeccionLambda8(
    private val app: App,
    private val catalogos: ConfCatalogos,
    private val elevacion: Float,
    private val cambios: Int,
    private val kind: Int
) : Function2<Composer, Int, Any?> {
    /**
     * composer and changed are passed through unchanged to the chosen builder.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        when (kind) {
            // Only kind 0 uses seccionCatalogos, and every other value uses
            // seccionCatalogosArrastre.
            0 -> seccionCatalogos(app, catalogos, elevacion, cambios, composer, changed)
            else -> seccionCatalogosArrastre(app, catalogos, elevacion, cambios, composer, changed)
        }
}
