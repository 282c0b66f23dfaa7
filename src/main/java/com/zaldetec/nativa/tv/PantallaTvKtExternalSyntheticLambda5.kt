/*
 * Captures a Planes value and the app object and, when invoked, passes them to one of two
 * functions: the first when classId is 0, the second for any other value.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.App

class PantallaTvKtExternalSyntheticLambda5(
    private val planes: Planes,
    private val app: App,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> lambda_RhscByS0KgCACbitr33o_K7C__4(planes, app)
            else -> lambda_a3FUIaeAiDCtGk__Fzi5jgGfwME(planes, app)
        }
    }
}
