/*
 * Defers FichaTvdb.leerSaga for the given id and idioma until invoked.
 */
package com.zaldetec.nativa.catalogo

private class LeerSaga(private val id: Int, private val idioma: String) {
    suspend operator fun invoke() = FichaTvdb.leerSaga(id, idioma)
}
