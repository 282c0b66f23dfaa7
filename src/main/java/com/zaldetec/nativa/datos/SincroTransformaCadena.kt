/*
 * Applies one operation to a fixed dato and each clave it is given, with tipo choosing the call. 0
 * calls Sincro.normalizar, 1 calls Lapidas.marcar, 2 calls Lapidas.quitar, 3 calls
 * ListasSeg.permitir, and any other value calls ListasSeg.bloquear.
 */
package com.zaldetec.nativa.datos

class SincroTransformaCadena(private val dato: String, private val tipo: Int) : (String) -> Any? {
    override fun invoke(clave: String): Any? {
        return when (tipo) {
            0 -> Sincro.normalizar(dato, clave)
            1 -> Lapidas.marcar(dato, clave)
            2 -> Lapidas.quitar(dato, clave)
            3 -> ListasSeg.permitir(dato, clave)
            else -> ListasSeg.bloquear(dato, clave)
        }
    }
}
