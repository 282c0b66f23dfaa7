/*
 * A callable with no arguments that passes its stored fields to a MotorPaco function picked by
 * classId.
 */
package com.zaldetec.nativa.ui

class MotorPacoLambda16(
    val paco: com.zaldetec.nativa.ui.MotorPaco,
    val text: String,
    val data: java.io.Serializable,
    val `classId`: Int,
) : () -> Any? {
  override fun invoke(): Any? = when(classId) {
      // Here data must be an ArrayList, or the cast throws ClassCastException when the callable is
      // invoked.
      0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaList(paco,text,(data as kotlin.collections.ArrayList<*>))
            else -> com.zaldetec.nativa.ui.MotorPaco.lambdaRef(paco,text,(data as kotlin.jvm.internal.Ref.ObjectRef<*>))}
}
