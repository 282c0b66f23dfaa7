/*
 * Forwards its captures, with the incoming Composer and Int, to one of two functions. payload is
 * cast to LongArray for classId 0 and to ProgramaGuia otherwise, and a mismatched payload throws
 * ClassCastException.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class PantallaTvKtExternalSyntheticLambda44(
    private val payload: Any?,
    private val value: Long,
    private val modifier: Modifier,
    private val index: Int,
    // Picks which lambda body this instance runs.
    private val classId: Int,
) : (Composer?, Int) -> Any? {
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return when (classId) {
            0 -> lambda__Y8x0Y4kWkI7s16a_RwzsutsEtM(payload as LongArray, value, modifier, index, p1, p2)
            else -> lambda_2G93E7uBJvdS_uSLh_d7McAZcSc(payload as ProgramaGuia, value, modifier, index, p1, p2)
        }
    }
}
