/*
 * Holds three no-argument bodies behind one Function0. The App is kept typed and an Int kept as a
 * primitive, while the other four values are stored untyped and cast in invoke according to the
 * id. Id 1 and the last branch take the same six argument types and differ only in the body they
 * call. The first constructor serves id 0 and fixes that id itself.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

import org.json.JSONArray
import org.json.JSONObject

class `VerKt$$ExternalSyntheticLambda10` : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int
    /**
     * Declared as App, so every branch passes it without a cast.
     */
    @JvmField
    val `f$0`: App
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$2`: Any?
    @JvmField
    val `f$5`: Int
    @JvmField
    val `f$3`: Any?
    @JvmField
    val `f$4`: Any?

    constructor(app: App, callback: Function1<*, *>, enlace: Enlace, queVer: QueVer, enlaces: List<*>, index: Int) {
        // Fixed to 0 because only that branch reads f$1 as a Function1, f$2 as an Enlace, f$3 as a
        // QueVer and f$4 as a List, alongside the Int index in f$5.
        `$r8$classId` = 0
        `f$0` = app
        `f$1` = callback
        `f$2` = enlace
        `f$3` = queVer
        `f$4` = enlaces
        `f$5` = index
    }

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> `$r8$lambda$_0kx7Tx3pJTWADcpKTN3E1yhvKk`(
                `f$0`,
                `f$1` as Function1<*, *>,
                `f$2` as Enlace,
                `f$3` as QueVer,
                `f$4` as List<*>,
                `f$5`
            )
            1 -> `$r8$lambda$q997__uKoDFLyJvWn8d6cU6b_qY`(
                `f$0`,
                `f$1` as String,
                `f$2` as String,
                `f$5`,
                `f$3` as JSONObject,
                `f$4` as JSONArray
            )
            else -> `$r8$lambda$_Fq7fOrZi7HO1PoGJFGEQCeWQ78`(
                `f$0`,
                `f$1` as String,
                `f$2` as String,
                `f$5`,
                `f$3` as JSONObject,
                `f$4` as JSONArray
            )
        }
    }

    /**
     * Takes its id from the caller, and only ids other than 0 fit this layout, since branch 0
     * casts f$1 to Function1 while this constructor stores a String there. Any id other than 0 or
     * 1 runs the last body.
     */
    constructor(
        app: App,
        firstText: String,
        secondText: String,
        number: Int,
        json: JSONObject,
        jsonArray: JSONArray,
        classId: Int
    ) {
        `$r8$classId` = classId
        `f$0` = app
        `f$1` = firstText
        `f$2` = secondText
        `f$5` = number
        `f$3` = json
        `f$4` = jsonArray
    }
}
