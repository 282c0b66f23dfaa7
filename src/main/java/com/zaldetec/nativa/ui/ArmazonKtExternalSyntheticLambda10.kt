package com.zaldetec.nativa.ui

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Function1 con un String capturado; classId elige el cuerpo a ejecutar.
class ArmazonKtExternalSyntheticLambda10(
    val text: String,
    val classId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        // Id 0 expects a ContentDrawScope; every other id expects a String, so the argument must
        // match the id.
        return when (classId) {
            0 -> armazonDrawWithText(text, p1 as ContentDrawScope)
            else -> armazonOnText(text, p1 as String)
        }
    }
}
