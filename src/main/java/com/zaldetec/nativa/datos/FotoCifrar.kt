/*
 * A function value that passes a key and any value to Sincro.cifrar and returns its string.
 */
package com.zaldetec.nativa.datos

class FotoCifrar : (String, Any?) -> String {
    override fun invoke(llave: String, valor: Any?): String {
        return Sincro.cifrar(llave, valor)
    }
}
