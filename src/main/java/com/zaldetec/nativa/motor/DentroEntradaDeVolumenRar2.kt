/*
 * Keeps the last entry it is given in the shared reference and answers true for each one.
 */
package com.zaldetec.nativa.motor

import com.zaldetec.nativa.motor.Dentro.Entrada
import kotlin.jvm.internal.Ref

internal class DentroEntradaDeVolumenRar2(private val `$primero`: Ref.ObjectRef<Entrada?>) : suspend (Entrada) -> Boolean {

    override suspend fun invoke(e: Entrada): Boolean {
        `$primero`.element = e
        return true
    }
}
