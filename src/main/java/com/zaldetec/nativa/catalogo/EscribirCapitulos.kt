/*
 * Defers FichaTvdb.escribirCapitulos, and the FichaTvdb.ahora() timestamp is taken at invocation,
 * not at construction.
 */
package com.zaldetec.nativa.catalogo

private class EscribirCapitulos(private val sid: Int, private val idioma: String, private val capitulos: List<CapLibre>) {
    suspend operator fun invoke() = FichaTvdb.escribirCapitulos(sid, idioma, FichaTvdb.ahora(), capitulos)
}
