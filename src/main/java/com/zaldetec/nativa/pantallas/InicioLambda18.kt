/*
 * Presents app, a shared Ref.ObjectRef box, filasArriba and cabecera as a Composer-and-Int
 * function, forwarding all four with the two arguments to one of two functions in InicioKt.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba

import kotlin.jvm.internal.Ref

// Dispatches to the lambda body selected by classId.
public final class InicioLambda18(
    val app: App,
    val objectRef: Ref.ObjectRef<*>,
    val filasArriba: FilasArriba,
    val cabecera: Cabecera,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(primero: Any?, segundo: Any?): Any? {
        // The same ObjectRef instance is passed on, so whatever a target stores in it is seen by
        // every other holder of that box. classId 0 picks the first target, and any other value
        // picks the second.
        return when (classId) {
            0 -> {
                val composer = primero as Composer
                val intValue = segundo as Int
                InicioKt.`$r8$lambda$ngpIgdmQe4_NDqKMG7qbHFQfSwU`(app, objectRef, filasArriba, cabecera, composer, intValue)
            }
            else -> {
                val composer = primero as Composer
                val intValue = segundo as Int
                InicioKt.`$r8$lambda$o8v5y137yYi5_Eb469gqNuPiUIs`(app, objectRef, filasArriba, cabecera, composer, intValue)
            }
        }
    }
}
