/*
 * A callable with no arguments whose two public constructors pack differently typed arguments into
 * shared fields and fix classId. Invoke casts the fields back and calls MotorPaco.lambdaNK for 0,
 * or lambdaPerfiles otherwise, passing flag unchanged.
 */
package com.zaldetec.nativa.ui

class MotorPacoLambda21 private constructor(
    val target: Any?,
    val firstValue: Any?,
    val firstHolder: Any?,
    val secondHolder: Any?,
    val secondValue: Any?,
    val flag: Boolean,
    val `classId`: Int,
) : () -> Any? {

constructor(paco: com.zaldetec.nativa.ui.MotorPaco, text: kotlin.String, ref: kotlin.jvm.internal.Ref.ObjectRef<*>, ref1: kotlin.jvm.internal.Ref.ObjectRef<*>, text1: kotlin.String, flag: Boolean) : this(paco,text,ref,ref1,text1,flag,0) {
  }

/**
 * The fields are filled out of order: state goes to firstValue, state1 to secondValue, and state2
 * and state3 to the holders. The else branch reads firstValue, secondValue, firstHolder,
 * secondHolder, so lambdaPerfiles gets state, state1, state2, state3 in the order given here.
 */
constructor(flag: Boolean, app: com.zaldetec.nativa.ui.App, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, state2: androidx.compose.runtime.MutableState<*>, state3: androidx.compose.runtime.MutableState<*>) : this(app,state,state2,state3,state1,flag,1) {
  }

  override fun invoke(): Any? = when(classId) {
    0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaNK((target as com.zaldetec.nativa.ui.MotorPaco),(firstValue as kotlin.String),(firstHolder as kotlin.jvm.internal.Ref.ObjectRef<*>),(secondHolder as kotlin.jvm.internal.Ref.ObjectRef<*>),(secondValue as kotlin.String),flag)
      else -> com.zaldetec.nativa.pantallas.lambdaPerfiles(flag,(target as com.zaldetec.nativa.ui.App),(firstValue as androidx.compose.runtime.MutableState<*>),(secondValue as androidx.compose.runtime.MutableState<*>),(firstHolder as androidx.compose.runtime.MutableState<*>),(secondHolder as androidx.compose.runtime.MutableState<*>))}
}
