/*
 * A three-argument function object that holds one captured float and one captured object. It hands
 * them, with the caller's three arguments, to one of six bodies picked by classId. Id 0 casts the
 * capture to String and takes a Modifier. Id 1 casts it to MutableState and takes a ColumnScope.
 * All other ids cast it to MutableState and take a RowScope. Both constructors fill the same
 * fields, but only the first accepts a capture of any type.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.reproductor.PantallaReproductorKt
import com.zaldetec.nativa.tv.AjustesTvKt

class AnimarKtExternalSyntheticLambda11 : Function3<Any?, Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedObject: Any?
    @JvmField
    val capturedFloat: Float

    /**
     * classId is used as given, so the caller must pair it with a capture of the type that branch
     * casts to.
     */
    constructor(value: Float, classId: Int, captured: Any?) {
        this.classId = classId
        this.capturedObject = captured
        this.capturedFloat = value
    }

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`InsigniaGrande$lambda$37$lambda$35`(capturedObject as String, capturedFloat, first as Modifier, second as Composer, third as Int)
            1 -> return PantallaReproductorKt.`ListaFuentesVidEsp$lambda$94$lambda$93`(capturedObject as MutableState<*>, capturedFloat, first as ColumnScope, second as Composer, third as Int)
            // From this branch on, the float comes before the state in the call, the reverse of
            // the order in id 1.
            2 -> return AjustesTvKt.`AnuncioBeforeSlide$lambda$3$lambda$1`(capturedFloat, capturedObject as MutableState<*>, first as RowScope, second as Composer, third as Int)
            3 -> return AjustesTvKt.`AjustesTvScreen$lambda$4$lambda$0`(capturedFloat, capturedObject as MutableState<*>, first as RowScope, second as Composer, third as Int)
            4 -> return AjustesTvKt.`FilaValor$lambda$29`(capturedFloat, capturedObject as MutableState<*>, first as RowScope, second as Composer, third as Int)
            else -> return AjustesTvKt.`FilaValor$lambda$30`(capturedFloat, capturedObject as MutableState<*>, first as RowScope, second as Composer, third as Int)
        }
    }

    /**
     * This constructor suits the MutableState branches (id 1 and up). It does not check classId,
     * so id 0 would fail when casting the state to String.
     */
    constructor(value: Float, state: MutableState<*>, classId: Int) {
        this.classId = classId
        this.capturedFloat = value
        this.capturedObject = state
    }
}
