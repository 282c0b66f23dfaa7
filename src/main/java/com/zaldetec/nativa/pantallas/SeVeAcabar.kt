package com.zaldetec.nativa.pantallas

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class SeVeAcabar(private val hecho: Ref.BooleanRef, private val k: CancellableContinuation<Any?>) : () -> Unit {
    /**
     * Ends the wait with false, like «No», but without calling cerrarEncima.
     */
    override fun invoke() { seVeAcabar(hecho, k, false) }
}
