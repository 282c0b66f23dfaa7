/*
 * Captures sid, idioma and acabada so FichaTvdb.traerCapitulos can run later as a suspending call.
 */
package com.zaldetec.nativa.catalogo

private class CargaCapitulos(
    private val sid: Int,
    private val idioma: String,
    private val acabada: Boolean,
) {
    suspend operator fun invoke() = FichaTvdb.traerCapitulos(sid, idioma, acabada)
}
