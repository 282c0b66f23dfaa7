package com.zaldetec.nativa.pantallas

import kotlin.jvm.functions.Function1

// Shared by an index callback of Estrenos.kt and one of AjustesCatalogos.kt, picked by the class id.
class `EstrenosKt$$ExternalSyntheticLambda9`(
    @JvmField val `f$0`: Function1<*, *>?,
    @JvmField val `f$1`: List<*>?,
    @JvmField val `$r8$classId`: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val i = `$r8$classId`
        // The index must be a non-null Int. Any id but 0 goes to the AjustesCatalogos callback,
        // with the same function and list.
        val intValue = p1 as Int
        return when (i) {
            0 -> EstrenosKt.`$r8$lambda$bSbDEH_pLnTMNyfiKOVo51osUNg`(`f$0`, `f$1`, intValue)
            else -> AjustesCatalogosKt.`$r8$lambda$EtRLGZs1aQmt0Iw3V7fpue_M5YY`(`f$0`, `f$1`, intValue)
        }
    }
}
