/*
 * A three-argument function object that forwards its arguments to one of five composable bodies,
 * chosen by classId. It casts the arguments to Modifier (RowScope for id 3), Composer and Int. The
 * id is fixed when the object is built and nothing else is captured, so an instance runs the same
 * body on every call.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class AnimarKtExternalSyntheticLambda10 : Function3<Any?, Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int

    constructor(classId: Int) {
        this.classId = classId
    }

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        // Ids 0 to 3 each pick their own body. Every other value, including negatives, runs the
        // FilasArribaKt body.
        when (classId) {
            0 -> return AnimarKt.`Footer$lambda$1$lambda$0`(first as Modifier, second as Composer, third as Int)
            1 -> return AnimarKt.`PantallaCarga$lambda$48`(first as Modifier, second as Composer, third as Int)
            2 -> return AnimarKt.`LineaEnvio$lambda$6`(first as Modifier, second as Composer, third as Int)
            // Only this branch treats the first argument as a RowScope rather than a Modifier, so
            // a Modifier passed here fails the cast.
            3 -> return `ComposableSingletons$ArmazonKt`.rowContent(first as RowScope, second as Composer, third as Int)
            else -> return FilasArribaKt.`AbrirTeclaVirtual$lambda$47$lambda$46$lambda$30`(first as Modifier, second as Composer, third as Int)
        }
    }
}
