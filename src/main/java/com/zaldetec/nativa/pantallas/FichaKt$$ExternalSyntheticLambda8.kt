/*
 * Captures two untyped values, a Boolean, a float and an Int. When called with a Composer and an
 * Int, it forwards them to one of six bodies chosen by $r8$classId. Ids 0 to 4 read the untyped
 * slots as an App and a JSONObject and pass them to five FichaKt bodies with the same argument
 * list. Any other id reads them as a string and a Function0 for an EditorAvatarKt body.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import org.json.JSONObject

class `FichaKt$$ExternalSyntheticLambda8` : Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: Any?
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$2`: Boolean
    @JvmField
    val `f$3`: Float
    @JvmField
    val `f$4`: Int

    constructor(text: String?, flag: Boolean, value: Float, action: Function0<*>?, number: Int) {
        // Always id 5, which lands in the else branch. The action is stored in f$1 even though it
        // is the fourth parameter, so that branch's cast finds it there.
        `$r8$classId` = 5
        `f$0` = text
        `f$2` = flag
        `f$3` = value
        `f$1` = action
        `f$4` = number
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Cases 0 to 4 are identical except for their target, so the classId given to the general
        // constructor alone picks which FichaKt body receives the App and JSON.
        when (`$r8$classId`) {
            0 -> {
                val app = `f$0` as App?
                val json = `f$1` as JSONObject?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$HZKCuuO_0XghqJhFAk3YHwQassk`(app, json, `f$2`, `f$3`, `f$4`, composer,
                        intValue)
            }
            1 -> {
                val app = `f$0` as App?
                val json = `f$1` as JSONObject?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$ZSrO7OmdfwwjG5d6hFa2oQ4CzMg`(app, json, `f$2`, `f$3`, `f$4`, composer,
                        intValue)
            }
            2 -> {
                val app = `f$0` as App?
                val json = `f$1` as JSONObject?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$M278OzzrOTxtwfJC3j6mDCHcvKo`(app, json, `f$2`, `f$3`, `f$4`, composer,
                        intValue)
            }
            3 -> {
                val app = `f$0` as App?
                val json = `f$1` as JSONObject?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$ZiEWWFnUO30dIxLTBaw7Zum96j8`(app, json, `f$2`, `f$3`, `f$4`, composer,
                        intValue)
            }
            4 -> {
                val app = `f$0` as App?
                val json = `f$1` as JSONObject?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                return FichaKt.`$r8$lambda$KcfixW4HN__TlDSWDUwtxIEMMJY`(app, json, `f$2`, `f$3`, `f$4`, composer,
                        intValue)
            }
            else -> {
                val text = `f$0` as String?
                val action = `f$1` as Function0<*>?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                // The else branch keeps the captured order for f$2 to f$4 but places the action
                // between the float and the Int in the call.
                return EditorAvatarKt.`$r8$lambda$NJL63fB8lFrjpK4635NGd_75jVE`(text, `f$2`, `f$3`, action, `f$4`, composer,
                        intValue)
            }
        }
    }

    constructor(app: App?, json: JSONObject?, flag: Boolean, value: Float, number: Int, classId: Int) {
        // Pairs with ids 0 to 4, whose branches cast f$0 to App and f$1 to JSONObject; the else
        // branch instead casts them to a string and a Function0.
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = json
        `f$2` = flag
        `f$3` = value
        `f$4` = number
    }
}
