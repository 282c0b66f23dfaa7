/*
 * Defers a FichaTvdb.leerCapitulos lookup keyed by sid and idioma until invoked.
 */
package com.zaldetec.nativa.catalogo

private class LeerCapitulos(private val sid: Int, private val idioma: String) {
    suspend operator fun invoke() = FichaTvdb.leerCapitulos(sid, idioma)
}
