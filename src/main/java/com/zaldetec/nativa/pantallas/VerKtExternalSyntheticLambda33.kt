package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Lambda compartida para contenido de FlowRow: reenvía la lista y el estado
 * capturados a la lambda de origen del caso indicado.
 */
class `VerKt$$ExternalSyntheticLambda33`(list: List<*>?, state: MutableState<*>?, caso: Int) : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int = caso
    @JvmField val `f$0`: List<*>? = list
    @JvmField val `f$1`: MutableState<*>? = state

    /**
     * Only id 0 calls the VerKt target. Every other id, not just 1, reaches the AjustesKt target.
     * A null third argument fails the Int cast.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (`$r8$classId`) {
        0 -> VerKt.`$r8$lambda$GFPHJcDTZ67EXsABTiMWEeGsSdI`(`f$0`, `f$1`, p1 as FlowRowScope?, p2 as Composer?, p3 as Int)
        else -> AjustesKt.`$r8$lambda$EUXYKWzShhrZVg_8dZWlq5x88mg`(`f$0`, `f$1`, p1 as FlowRowScope?, p2 as Composer?, p3 as Int)
    }
}
