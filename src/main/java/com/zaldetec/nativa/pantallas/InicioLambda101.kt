/*
 * Presents the captured medidas, valor and app as a three-argument function taking a ColumnScope
 * receiver, a Composer and an Int, then forwards all six values to one of two functions in
 * InicioKt.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

// Dispatches to the lambda body selected by classId.
public final class InicioLambda101(val medidas: Medidas, val valor: Float, val app: App, val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(receptor: Any?, composerArg: Any?, cambios: Any?): Any? {
        // Only 0 picks the first target, and every other classId picks the second; both branches
        // cast the same way, so wrong argument types fail identically.
        return when (classId) {
            0 -> {
                val scope = receptor as ColumnScope
                val composer = composerArg as Composer
                val intValue = cambios as Int
                InicioKt.`$r8$lambda$QXS9eqQFYIimI2MH46cF7N5AC3Y`(medidas, valor, app, scope, composer, intValue)
            }
            else -> {
                val scope = receptor as ColumnScope
                val composer = composerArg as Composer
                val intValue = cambios as Int
                InicioKt.`$r8$lambda$jnoVnXNih_Vhelqug3e_R0gEcrU`(medidas, valor, app, scope, composer, intValue)
            }
        }
    }
}
