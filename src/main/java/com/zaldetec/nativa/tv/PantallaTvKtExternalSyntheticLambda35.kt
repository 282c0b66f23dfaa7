/*
 * Captures a list and a string and forwards both to one of two functions when invoked, the first
 * for classId 0 and the second otherwise.
 */
package com.zaldetec.nativa.tv

class PantallaTvKtExternalSyntheticLambda35(
    private val lista: MiLista,
    private val text: String,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_VW5CbTLTkQUhcWDxBJUWiEmY834(lista, text)
            else -> lambda_YlukDuNqB0eC70RQ5hGw7mRthv8(lista, text)
        }
    }
}
