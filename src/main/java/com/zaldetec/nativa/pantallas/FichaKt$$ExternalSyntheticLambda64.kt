/*
 * Captures an App, two strings, three ints and a float. When called with a Composer and an Int, it
 * passes all seven captures unchanged, in field order f$0 to f$6, to one of three FichaKt bodies
 * picked by $r8$classId. The three branches differ only in their target. Each one casts the second
 * argument to a non-null Int in the same way.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class `FichaKt$$ExternalSyntheticLambda64` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: App?
    @JvmField
    val `f$1`: String?
    @JvmField
    val `f$2`: Int
    @JvmField
    val `f$3`: Float
    @JvmField
    val `f$4`: String?
    @JvmField
    val `f$5`: Int
    @JvmField
    val `f$6`: Int

    constructor(app: App?, firstText: String?, firstNumber: Int, value: Float, secondText: String?, secondNumber: Int,
            thirdNumber: Int, classId: Int) {
        // Any id other than 0 or 1 reaches the third body, so out-of-range ids are not rejected.
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = firstText
        `f$2` = firstNumber
        `f$3` = value
        `f$4` = secondText
        `f$5` = secondNumber
        `f$6` = thirdNumber
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$Hh0Kd2nUrPei9KaCLjJNIwYNzLQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer,
                        intValue)
            }
            1 -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$nGVtYD1OGqU0hdBvW6d0TceWh18`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer,
                        intValue)
            }
            else -> {
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$KI0ny23S3ysSwmqMFOS5_NGuD3g`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, composer,
                        intValue)
            }
        }
    }
}
