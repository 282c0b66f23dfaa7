/*
 * Calls one of five functions with a captured Boolean, a captured value whose real type depends on
 * the id, and the single argument passed to invoke. The id decides both casts: 0 expects
 * MutableFloatState and Float, 1 expects OfertaCatalogos.Grupo and Offset, 2 expects String and
 * Boolean, 3 expects App and Boolean, and any other id expects Cristal.Nivel and DrawScope.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldetec.nativa.catalogo.OfertaCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Cristal

class `InicioKt$$ExternalSyntheticLambda54` : Function1<Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int

    @JvmField
    val `f$0`: Boolean

    /**
     * Typed Any? because its real type changes per id. The constructor does not check it, so a
     * mismatch appears only as a cast failure inside invoke.
     */
    @JvmField
    val `f$1`: Any?

    constructor(s: String, z: Boolean) {
        // The String-and-Boolean constructor always uses id 2.
        `$r8$classId` = 2
        `f$1` = s
        `f$0` = z
    }

    override fun invoke(o: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val state = `f$1` as MutableFloatState
                val floatValue = o as Float
                InicioKt.`$r8$lambda$3ZStTcFxfqBErt9wkSfxePL8CYw`(`f$0`, state, floatValue)
            }
            1 -> {
                val grupo = `f$1` as OfertaCatalogos.Grupo
                val offset = o as Offset
                `AjustesCatalogosKt$GrupoDisponible$1$1$1$2$1`.`$r8$lambda$hDP55qxFgyDGXIvbkCYCNyBp3kY`(
                    `f$0`,
                    grupo,
                    offset
                )
            }
            2 -> {
                val s = `f$1` as String
                val booleanValue = o as Boolean
                // Branch 2 passes the String before the Boolean, unlike the other branches, which
                // pass f$0 first.
                AjustesKt.`$r8$lambda$d1HBWBK2_8FIYURrfsjurUuYzYE`(s, `f$0`, booleanValue)
            }
            3 -> {
                val app = `f$1` as App
                val booleanValue = o as Boolean
                `ComposableSingletons$AjustesKt`.`$r8$lambda$IEs3ZU7tmQQYd33QqFutaS_DzaY`(`f$0`, app, booleanValue)
            }
            else -> {
                val nivel = `f$1` as Cristal.Nivel
                val scope = o as DrawScope
                ExplorarKt.`$r8$lambda$CqOg_9YCrt3gyMXQR_CmOJibdrk`(`f$0`, nivel, scope)
            }
        }
    }

    constructor(i: Int, state: Any?, z: Boolean) {
        `$r8$classId` = i
        `f$0` = z
        `f$1` = state
    }
}
