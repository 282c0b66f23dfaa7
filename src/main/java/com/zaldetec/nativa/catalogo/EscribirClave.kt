package com.zaldetec.nativa.catalogo

/**
 * A null ficha is written as the not-found marker.
 */
private class EscribirClave(private val clave: String, private val ficha: FichaDeTvdb?) {
    suspend operator fun invoke() = FichaTvdb.escribir(clave, ficha ?: FichaDeTvdb.NADA)
}
