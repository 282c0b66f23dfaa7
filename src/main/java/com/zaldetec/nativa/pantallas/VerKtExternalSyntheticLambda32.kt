package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import com.zaldetec.nativa.ui.FondoEnteroKt

/**
 * Lambda compartida de tres argumentos que captura un único valor decimal y lo
 * reenvía, según el caso, a la lambda de origen correspondiente.
 */
class `VerKt$$ExternalSyntheticLambda32`(caso: Int, size: Float) : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = caso
    @JvmField val `f$0`: Float = size

    /**
     * Case 0 is composable content that takes a scope, the Composer and an Int of change flags.
     * Cases 1 and up are layout measure blocks, so the same three arguments mean different things
     * in each case. The captured Float goes to every target.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (`$r8$classId`) {
        0 -> VerKt.`$r8$lambda$ZJWpz_IygjEJx_PjqDVEi2DVWRI`(`f$0`, p1 as ColumnScope?, p2 as Composer?, p3 as Int)
        1 -> ExplorarKt.`$r8$lambda$dxcMM4y_wg_GhjdkD5l8WrMrqDc`(`f$0`, p1 as MeasureScope?, p2 as Measurable?, p3 as Constraints?)
        2 -> SeccionesKt.`$r8$lambda$B89Q8_m2GnFBZcTZuQJ4oocjaV0`(`f$0`, p1 as MeasureScope?, p2 as Measurable?, p3 as Constraints?)
        else -> FondoEnteroKt.`$r8$lambda$CPiy5VHpE4Tn9RJS5COStaUen1A`(`f$0`, p1 as MeasureScope?, p2 as Measurable?, p3 as Constraints?)
    }
}
