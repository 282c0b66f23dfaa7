/*
 * Captures a list, a string and an index and passes them in that order to one of two functions;
 * classId 0 selects the first, any other value the second.
 */
package com.zaldetec.nativa.tv

class PantallaTvKtExternalSyntheticLambda18(
    private val lista: MiLista,
    private val text: String,
    private val index: Int,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_8Psi2knQW4dj0C0_lTqBARCuRhc(lista, text, index)
            else -> lambda__oSF9ZzC2Cns0YjHcVUQTSLDKPM(lista, text, index)
        }
    }
}
