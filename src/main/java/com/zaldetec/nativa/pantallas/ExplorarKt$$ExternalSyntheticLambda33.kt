/*
 * Serves three separate callbacks through one class. Two are placement callbacks, in ExplorarKt
 * and SeccionesKt, that receive a Placeable and an Int. The third, in AjustesSeguimientoKt,
 * receives a String, an Int and a JSONObject.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.layout.Placeable

import org.json.JSONObject

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda33` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Int

    /**
     * Argument order differs from field order: the first Int becomes f$1, the second Int becomes
     * the selector, and the object becomes f$0.
     */
    constructor(i: Int, i2: Int, obj: Any?) {
        this.`$r8$classId` = i2
        this.`f$0` = obj
        this.`f$1` = i
    }

    override fun invoke(obj: Any?): Any? {
        return when (this.`$r8$classId`) {
            // f$0 must hold a Placeable for selectors 0 and 1 and a String otherwise, or the cast
            // throws.
            0 -> ExplorarKt.`$r8$lambda$MREZXC3fHLY3bMzSeeYLd2L47ZI`(this.`f$0` as Placeable?, this.`f$1`, obj as Placeable.PlacementScope?)
            1 -> SeccionesKt.`$r8$lambda$KzPT0KuGE3d2sWWa9LzjhJLqnTc`(this.`f$0` as Placeable?, this.`f$1`, obj as Placeable.PlacementScope?)
            else -> `AjustesSeguimientoKt$conectar$1`.`$r8$lambda$QI2tT3FgOcWtq7uUTdv35yC3Dc4`(this.`f$0` as String?, this.`f$1`, obj as JSONObject?)
        }
    }
}
