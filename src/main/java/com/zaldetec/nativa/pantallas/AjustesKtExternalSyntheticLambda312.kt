package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer

/** Composable content that captures a scroll state and a number; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda312(
    val scrollState: ScrollState,
    val number: Int,
    val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * classId 0 runs scrollIndexedContent and any other value runs the variant. Both receive the
     * same scroll state and number.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> scrollIndexedContent(scrollState, number, composer, intValue)
            else -> scrollIndexedContentVariant(scrollState, number, composer, intValue)
        }
    }
}
