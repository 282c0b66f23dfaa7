/*
 * A three-argument function object that captures one Boolean and calls one of four composable
 * bodies chosen by classId. It passes the flag first, followed by the Modifier, Composer and Int.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.pantallas.AjustesLocalKt

class AnimarKtExternalSyntheticLambda25 : Function3<Any?, Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedFlag: Boolean

    constructor(classId: Int, flag: Boolean) {
        this.classId = classId
        this.capturedFlag = flag
    }

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        val id = classId
        // All three arguments are cast before a branch is chosen, so a wrong argument type fails
        // whichever id is set.
        val modifier = first as Modifier
        val composer = second as Composer
        val intValue = third as Int
        // Ids 0 to 2 each have their own branch; any other id runs the LineaSalida body.
        when (id) {
            0 -> return AnimarKt.`InsigniaTvGrande$lambda$40$lambda$38`(capturedFlag, modifier, composer, intValue)
            1 -> return AjustesLocalKt.`AbrirCarpetaLocal$lambda$4$lambda$3`(capturedFlag, modifier, composer, intValue)
            2 -> return AnimarKt.`LoRepetirAmbos$lambda$64$lambda$63`(capturedFlag, modifier, composer, intValue)
            else -> return AnimarKt.`LineaSalida$lambda$16$lambda$15`(capturedFlag, modifier, composer, intValue)
        }
    }
}
