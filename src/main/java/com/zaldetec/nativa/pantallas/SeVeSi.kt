/*
 * Action for «Sí»: ends the wait with true if it hasn't ended yet, then closes the top layer.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class SeVeSi(private val app: App, private val hecho: Ref.BooleanRef, private val k: CancellableContinuation<Any?>) : () -> Unit {
    override fun invoke() { seVeAcabar(hecho, k, true); app.cerrarEncima() }
}
