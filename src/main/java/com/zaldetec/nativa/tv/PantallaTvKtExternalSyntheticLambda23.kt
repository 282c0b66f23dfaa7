/*
 * Callback of the (Composer?, Int) shape that reorders its captures to text, index, enabled,
 * index1, appends the Composer and Int it receives, then calls one fixed function.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer

class PantallaTvKtExternalSyntheticLambda23(
    private val index: Int,
    private val index1: Int,
    private val text: String,
    private val enabled: Boolean,
) : (Composer?, Int) -> Any? {
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return lambda_KRtJGlz_sMdE5gV7RzRs0z8nlQU(text, index, enabled, index1, p1, p2)
    }
}
