/*
 * Holds one float and two untyped captured values and, when invoked with a scope, a Composer and
 * an Int, forwards them to one of three static bodies in FichaKt, EditorAvatarKt or PerfilesKt.
 * The constructor sets $r8$classId once. That id decides which body invoke runs and how f$0 and
 * f$2 are cast back, so the constructor used must match the branch those casts expect.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class `FichaKt$$ExternalSyntheticLambda63` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    @JvmField
    val `f$0`: Any?
    @JvmField
    val `f$1`: Float
    @JvmField
    val `f$2`: Any?

    constructor(value: Float, scrollState: ScrollState?, function: Function6<*, *, *, *, *, *, *>?) {
        // Fixes id 2, which reaches the else branch of invoke, so this constructor pairs with the
        // ScrollState and Function6 casts there.
        `$r8$classId` = 2
        `f$1` = value
        `f$0` = scrollState
        `f$2` = function
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Only ids 0 and 1 are matched explicitly; id 2 and any other value fall to the PerfilesKt
        // branch.
        when (`$r8$classId`) {
            0 -> {
                val list = `f$0` as List<*>?
                val app = `f$2` as App?
                val scope = p1 as ColumnScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                // p3 is cast to a non-null Int, so a null third argument throws instead of being
                // passed on.
                return FichaKt.`$r8$lambda$wdriIXEdWx9poUG_cXR4oTWbVag`(list, `f$1`, app, scope, composer, intValue)
            }
            1 -> {
                val firstFunction = `f$0` as Function3<*, *, *, *>?
                val secondFunction = `f$2` as Function2<*, *, *>?
                val scope = p1 as ColumnScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                // Case 1 reads both captures as functions, and the float goes between them in the
                // call, following the field order f$0, f$1, f$2.
                return EditorAvatarKt.`$r8$lambda$zpWYXo_YBuxOscu4P2ETFBFXFWA`(firstFunction, `f$1`, secondFunction, scope,
                        composer, intValue)
            }
            else -> {
                val scrollState = `f$0` as ScrollState?
                val function = `f$2` as Function6<*, *, *, *, *, *, *>?
                val scope = p1 as BoxWithConstraintsScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                // Here the float is passed first, ahead of the captured ScrollState.
                return PerfilesKt.`$r8$lambda$_Cf5WW2DmvjudA5CDGHAa6A6xio`(`f$1`, scrollState, function, scope, composer,
                        intValue)
            }
        }
    }

    constructor(value: Float, classId: Int, firstCapture: Any?, secondCapture: Any?) {
        // The caller picks classId and must supply captures whose types match that id's casts; for
        // example, id 0 needs a List in firstCapture and an App in secondCapture.
        `$r8$classId` = classId
        `f$0` = firstCapture
        `f$1` = value
        `f$2` = secondCapture
    }
}
