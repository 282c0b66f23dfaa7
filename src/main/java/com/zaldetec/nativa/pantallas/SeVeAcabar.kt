package com.zaldetec.nativa.pantallas

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class SeVeAcabar(private val hecho: Ref.BooleanRef, private val k: CancellableContinuation<Any?>) : () -> Unit {
    /**
     * Ends the wait with false, like «No», but without calling cerrarEncima.
     */
    override fun invoke() { seVeAcabar(hecho, k, false) }
}

/** Acaba la espera una sola vez, diciendo si se ve ([seVe]). */
internal fun seVeAcabar(hecho: Ref.BooleanRef, k: CancellableContinuation<Any?>, seVe: Boolean) {
    if (hecho.element) return
    hecho.element = true
    if (k.isActive) k.resume(seVe)
}
