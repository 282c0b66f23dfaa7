/*
 * Captures twelve values (an App, five strings, two JSON objects, a Logo, a float and two ints).
 * When called with a Composer and an Int, it forwards all of them in field order to one of two
 * FichaKt bodies. Only id 0 selects the first body; every other id selects the second.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

class `FichaKt$$ExternalSyntheticLambda71` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: App?
    @JvmField
    val `f$1`: String?
    @JvmField
    val `f$2`: String?
    @JvmField
    val `f$3`: String?
    @JvmField
    val `f$4`: JSONObject?
    @JvmField
    val `f$5`: JSONObject?
    @JvmField
    val `f$6`: Logo?
    @JvmField
    val `f$7`: String?
    @JvmField
    val `f$8`: Float
    @JvmField
    val `f$9`: String?
    @JvmField
    val `f$10`: Int
    @JvmField
    val `f$11`: Int

    constructor(app: App?, firstText: String?, secondText: String?, thirdText: String?, firstJson: JSONObject?,
            secondJson: JSONObject?, logo: Logo?, fourthText: String?, value: Float, fifthText: String?, firstNumber: Int,
            secondNumber: Int, classId: Int) {
        // classId is the last constructor parameter but is stored first; the remaining parameters
        // map one to one onto f$0 to f$11.
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = firstText
        `f$2` = secondText
        `f$3` = thirdText
        `f$4` = firstJson
        `f$5` = secondJson
        `f$6` = logo
        `f$7` = fourthText
        `f$8` = value
        `f$9` = fifthText
        `f$10` = firstNumber
        `f$11` = secondNumber
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val classId = `$r8$classId`
        // The Composer is cast once before the branch because both cases read p1 the same way,
        // whereas p2 is cast to a non-null Int inside each case.
        val composer = p1 as Composer?
        when (classId) {
            0 -> {
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$XtO4pUde_O4dhTs3SrF8eXnKpoI`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                        `f$9`, `f$10`, `f$11`, composer, intValue)
            }
            else -> {
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$_XhVRfX_L8II4XyiMW3ZyBnmsjA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
                        `f$9`, `f$10`, `f$11`, composer, intValue)
            }
        }
    }
}
