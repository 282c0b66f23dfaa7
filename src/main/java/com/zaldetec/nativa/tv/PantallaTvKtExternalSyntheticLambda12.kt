/*
 * Captures a string and an index and, on invoke, passes them index first to one of two functions;
 * any classId but 0 takes the second.
 */
package com.zaldetec.nativa.tv

class PantallaTvKtExternalSyntheticLambda12(
    private val text: String,
    private val index: Int,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_Bx_rc_kxcXD6YSBlcaiIQ2ICsgc(index, text)
            else -> lambda_VSi0uGwHj_TUnyziZl_cRYU6lSs(index, text)
        }
    }
}
