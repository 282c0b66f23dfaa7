package com.zaldetec.nativa.pantallas

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/** Acaba el pedido del código una sola vez, entregando el código o `null`. */
internal fun pedirCodigoAcabar(hecho: Ref.BooleanRef, k: CancellableContinuation<String?>, codigo: String?) {
    // The flag lets k resume only once; resuming twice would throw.
    if (hecho.element) return
    hecho.element = true
    k.resume(codigo)
}
