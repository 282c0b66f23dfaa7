/*
 * A callable with no arguments that passes its stored MotorPaco and ObjectRef to lambdaRef17 when
 * classId is 0, and to lambdaRef17b otherwise.
 */
package com.zaldetec.nativa.ui

class MotorPacoLambda17(
    val paco: com.zaldetec.nativa.ui.MotorPaco,
    val ref: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val `classId`: Int,
) : () -> Any? {
  override fun invoke(): Any? = when(classId) {
      0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaRef17(paco,ref)
            else -> com.zaldetec.nativa.ui.MotorPaco.lambdaRef17b(paco,ref)}
}
