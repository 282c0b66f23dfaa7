/*
 * Wraps a no-argument callback that captures two flags, the App, two strings and an Obra, and
 * forwards them in that same order to one of two screen functions.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function0

// classId selects which of the two lambda bodies this instance runs.
class FichaLambda27(private val flag: Boolean, private val app: App, private val first: String, private val second: String, private val flag2: Boolean, private val obra: Obra, private val classId: Int) : Function0<Any> {
  override fun invoke(): Any = when (classId) {
    0 -> fichaObraAction(flag, app, first, second, flag2, obra)
    else -> fichaObraSecondaryAction(flag, app, first, second, flag2, obra)
  }
}
