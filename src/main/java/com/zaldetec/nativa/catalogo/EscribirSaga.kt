/*
 * Reads the shared ref only at invocation, so it writes whatever saga the ref holds then.
 */
package com.zaldetec.nativa.catalogo

import kotlin.jvm.internal.Ref

private class EscribirSaga(private val s: Ref.ObjectRef<SagaTvdb>) {
    suspend operator fun invoke() = FichaTvdb.escribirSaga(s.element)
}
