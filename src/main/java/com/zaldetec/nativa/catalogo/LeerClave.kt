/*
 * Defers FichaTvdb.leer for a single clave until the object is invoked.
 */
package com.zaldetec.nativa.catalogo

private class LeerClave(private val clave: String) {
    suspend operator fun invoke() = FichaTvdb.leer(clave)
}
