package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

/** Composable content that captures a size value; [classId] picks which lambda runs. */
class AjustesKtExternalSyntheticLambda299(
    val classId: Int,
    val value: Float
) : Function2<Any?, Any?, Any?> {
    /**
     * The captured value is passed unchanged. classId 0 picks ajustesSizedContent and every other
     * value picks perfilesSizedContent.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = classId
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> ajustesSizedContent(value, composer, intValue)
            else -> perfilesSizedContent(value, composer, intValue)
        }
    }
}
