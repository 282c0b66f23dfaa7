package com.zaldetec.nativa.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.unit.IntSize

// Function1 con la App capturada; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda3(
    val classId: Int,
    val app: App,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        // Id 0 takes a DisposableEffectScope, 1 an IntSize, any other a Double; another type
        // throws ClassCastException.
        return when (classId) {
            0 -> armazonDisposeEffect(app, p1 as DisposableEffectScope)
            1 -> armazonOnSizeChanged(app, p1 as IntSize)
            else -> armazonOnValueChanged(app, p1 as Double)
        }
    }
}
