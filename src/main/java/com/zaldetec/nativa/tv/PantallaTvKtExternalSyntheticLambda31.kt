/*
 * Wraps a one-argument function and a list as an (Int) -> Any? callback; each call forwards both,
 * plus the integer received, to one of two functions selected by classId.
 */
package com.zaldetec.nativa.tv

class PantallaTvKtExternalSyntheticLambda31(
    private val function: Function1<*, *>,
    private val list: List<*>,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return when (classId) {
            0 -> lambda_glKFwgHeGAxQQ96kTrgBJgMIFTA(function, list, p1)
            else -> lambda_VxSHnIwsUOGsY5McuqgpHuU86Ow(function, list, p1)
        }
    }
}
