/*
 * Binds id, idioma and conPartes for a deferred FichaTvdb.traerSaga call.
 */
package com.zaldetec.nativa.catalogo

private class CargaSaga(private val id: Int, private val idioma: String, private val conPartes: Boolean) {
    suspend operator fun invoke() = FichaTvdb.traerSaga(id, idioma, conPartes)
}
