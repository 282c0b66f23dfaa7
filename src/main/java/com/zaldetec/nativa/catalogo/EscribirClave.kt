package com.zaldetec.nativa.catalogo

/**
 * ficha is nullable and is handed to escribir as is, including null.
 */
private class EscribirClave(private val clave: String, private val ficha: FichaDeTvdb?) {
    suspend operator fun invoke() = FichaTvdb.escribir(clave, ficha)
}
