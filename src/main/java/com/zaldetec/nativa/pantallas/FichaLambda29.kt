/*
 * Adapts a two-argument callback into one of two composable label bodies, forwarding the captured
 * App, name, size and count along with the Composer and Int it receives.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function2

// classId selects which of the two composable bodies this instance runs.
class FichaLambda29(private val app: App, private val name: String, private val size: Float, private val count: Int, private val classId: Int) : Function2<Any, Any, Any> {
  override fun invoke(arg1: Any, arg2: Any): Any = when (classId) {
    // arg1 must be a Composer and arg2 an Int, or the cast throws.
    0 -> fichaLabelContent(app, name, size, count, arg1 as Composer, arg2 as Int)
    else -> fichaLabelSecondaryContent(app, name, size, count, arg1 as Composer, arg2 as Int)
  }
}
