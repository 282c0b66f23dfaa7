/*
 * A one-argument function with no captures; classId alone selects which body receives the single
 * argument, cast to that body's expected type.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.graphics.GraphicsLayerScope
import com.zaldetec.nativa.datos.Avance

// Lámbda de un argumento compartida: classId elige el cuerpo al que se despacha.
class VerLambda6(
    @JvmField val classId: Int,
) : (Any?) -> Any? {

    /**
     * Values 0 to 4 have branches, and any other value treats the argument as a Pair; branches 0
     * and 3 both take an Avance.
     */
    override fun invoke(value: Any?): Any? =
        when (classId) {
            0 -> `$r8$lambda$Mt3ekXYLR76o5S60GC5KfLOJDpI`(value as Avance)
            1 -> ReglasSeguir.`$r8$lambda$Q6VMh8orwVFnGNp26OsftmbXkGE`(value as Int)
            2 -> `$r8$lambda$tiXFvUmLxErb_3h2gyCQsSHiVAs`(value as String)
            3 -> `$r8$lambda$2QC0u9pWPBe_lmJiUrneip6Vzsc`(value as Avance)
            4 -> `$r8$lambda$wcYPVMJmIt7OWX4PsXQqZYh0FEg`(value as GraphicsLayerScope)
            else -> `$r8$lambda$Wn00_YmfbOTEYa_3cUC9_K7jEOo`(value as Pair<*, *>)
        }
}
