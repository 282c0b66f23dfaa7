/*
 * Binds clave and idioma so FichaTvdb.traer runs only when invoked.
 */
package com.zaldetec.nativa.catalogo

private class CargaDe(private val clave: String, private val idioma: String) {
    suspend operator fun invoke() = FichaTvdb.traer(clave, idioma)
}
