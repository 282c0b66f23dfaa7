/*
 * Writes one SagaTvdb fixed at construction through FichaTvdb.escribirSaga, with no shared ref.
 */
package com.zaldetec.nativa.catalogo

private class EscribirSagaDirecta(private val n: SagaTvdb) {
    suspend operator fun invoke() = FichaTvdb.escribirSaga(n)
}
