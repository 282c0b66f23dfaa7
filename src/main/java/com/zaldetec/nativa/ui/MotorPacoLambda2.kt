/*
 * A callable with one argument whose classId picks the target and how its three untyped fields are
 * cast: 0 expects a MatchResult argument, 1 expects a Dir, and any other value expects a
 * ContentDrawScope.
 */
package com.zaldetec.nativa.ui

class MotorPacoLambda2(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val `classId`: Int,
) : (Any?) -> Any? {
  /**
   * The casts run only on invoke, so a field of the wrong type for the chosen classId fails there
   * with ClassCastException and not at construction.
   */
  override fun invoke(args: Any?): Any? = when(classId) {
      0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaMatch((first as kotlin.String),(second as kotlin.collections.Map<*, *>),(third as com.zaldetec.nativa.ui.MotorPaco),(args as kotlin.text.MatchResult))
            1 -> com.zaldetec.nativa.ui.lambdaDir((first as com.zaldetec.nativa.ui.App),(second as com.zaldetec.nativa.nav.Navegador),(third as androidx.compose.runtime.MutableState<*>),(args as com.zaldetec.nativa.nav.Dir))
            else -> com.zaldetec.nativa.ui.lambdaDraw((first as androidx.compose.ui.graphics.LinearGradient),(second as androidx.compose.ui.graphics.Brush),(third as androidx.compose.ui.graphics.Brush),(args as androidx.compose.ui.graphics.drawscope.ContentDrawScope))}
}
