/*
 * A callable with no arguments that serves two targets. Each public constructor stores its values
 * in the same generic fields and fixes classId. Invoke casts those fields back before forwarding
 * them.
 */
package com.zaldetec.nativa.ui

/**
 * The constructor is private, so classId can only be set by the two constructors below and always
 * matches the types they store.
 */
class MotorPacoLambda20 private constructor(
    val target: Any?,
    val text: kotlin.String,
    val firstHolder: Any?,
    val secondHolder: Any?,
    val extraText: kotlin.String,
    val `classId`: Int,
) : () -> Any? {

constructor(paco: com.zaldetec.nativa.ui.MotorPaco, text: kotlin.String, ref: kotlin.jvm.internal.Ref.ObjectRef<*>, ref1: kotlin.jvm.internal.Ref.ObjectRef<*>, extraText: kotlin.String) : this(paco,text,ref,ref1,extraText,0) {
  }

/**
 * Here state fills firstHolder and state1 fills secondHolder, and classId 1 sends invoke to
 * CapaTrailerNoCarga.lambdaGfc.
 */
constructor(flag: java.util.concurrent.atomic.AtomicBoolean, state: androidx.compose.runtime.MutableState<*>, state1: androidx.compose.runtime.MutableState<*>, text: kotlin.String, extraText: kotlin.String) : this(flag,text,state,state1,extraText,1) {
  }

  override fun invoke(): Any? = when(classId) {
      0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaTq((target as com.zaldetec.nativa.ui.MotorPaco),text,(firstHolder as kotlin.jvm.internal.Ref.ObjectRef<*>),(secondHolder as kotlin.jvm.internal.Ref.ObjectRef<*>),extraText)
            else -> com.zaldetec.nativa.ui.CapaTrailerNoCarga.lambdaGfc((target as java.util.concurrent.atomic.AtomicBoolean),(firstHolder as androidx.compose.runtime.MutableState<*>),(secondHolder as androidx.compose.runtime.MutableState<*>),text,extraText)}
}
