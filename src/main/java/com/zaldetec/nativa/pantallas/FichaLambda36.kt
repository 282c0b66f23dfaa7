/*
 * Adapts a column-scoped composable callback for four screens. Each public constructor fixes the
 * id and files its arguments into three untyped slots plus one Float, and invoke casts them back
 * in the same arrangement. The public constructors take their parameters in a different order from
 * the slots, so the mapping in each constructor and in the matching invoke branch must be changed
 * together.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.ui.App
import java.util.ArrayList
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function6

// Each public constructor fixes the classId and where its values are stored.
class FichaLambda36 : Function3<ColumnScope, Composer, Int, Unit> {
  private val classId: Int
  /**
   * Holds the MutableState for ids 0 and 2, the list for id 1 and the Function2 for id 3.
   */
  private val first: Any
  private val second: Any
  /**
   * Holds the App for ids 0 to 2 and the Function6 for id 3.
   */
  private val third: Any
  private val number: Float

  private constructor(classId: Int, number: Float, first: Any, second: Any, third: Any) {
    this.classId = classId
    this.number = number
    this.first = first
    this.second = second
    this.third = third
  }

  constructor(number: Float, state: MutableState<Boolean>, list: ArrayList<Any?>, app: App) : this(0, number, state, list, app)
  /**
   * Parameters arrive as list, app, progreso but are stored as list, progreso, app, and branch 1
   * undoes this.
   */
  constructor(list: List<*>, app: App, progreso: Progreso, number: Float) : this(1, number, list, progreso, app)
  constructor(addons: Addons, number: Float, app: App, state: MutableState<Boolean>) : this(2, number, state, addons, app)
  constructor(function: Function2<*, *, *>, scrollState: ScrollState, function6: Function6<*, *, *, *, *, *, *>, number: Float) : this(3, number, function, scrollState, function6)
  override fun invoke(arg1: ColumnScope, arg2: Composer, arg3: Int) = when (classId) {
    0 -> fichaColumnContent(number, first as MutableState<Boolean>, second as ArrayList<Any?>, third as App, arg1, arg2, arg3)
    1 -> ajustesProgresoColumnContent(first as List<*>, third as App, second as Progreso, number, arg1, arg2, arg3)
    2 -> ajustesLocalAddonsColumnContent(second as Addons, number, third as App, first as MutableState<Boolean>, arg1, arg2, arg3)
    else -> perfilesScrollColumnContent(first as Function2<*, *, *>, second as ScrollState, third as Function6<*, *, *, *, *, *, *>, number, arg1, arg2, arg3)
  }
}
