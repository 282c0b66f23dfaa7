/*
 * A callable with one argument that casts its argument to Double. It passes that value, with the
 * stored MotorPaco, Tabla and value, to lambdaGo when classId is 0, else to lambdaWv.
 */
package com.zaldetec.nativa.ui

class MotorPacoLambda9(
    val paco: com.zaldetec.nativa.ui.MotorPaco,
    val tabla: com.zaldetec.nativa.ui.MotorPaco.Tabla,
    val `value`: Double,
    val `classId`: Int,
) : (Any?) -> Any? {
  override fun invoke(args: Any?): Any? {
    val doubleValue = args as kotlin.Double
    return when(classId) {
      0 -> com.zaldetec.nativa.ui.MotorPaco.lambdaGo(paco,tabla,`value`,doubleValue)
            else -> com.zaldetec.nativa.ui.MotorPaco.lambdaWv(paco,tabla,`value`,doubleValue)}
  }
}
