/*
 * Serves four different row-content lambdas with one set of fields: six untyped slots f$0 to f$5
 * plus a Boolean f$6. Each constructor fixes $r8$classId (3, 0, 1, 2 in declaration order) and
 * fills the slots with its own types. invoke casts the slots back according to that id and
 * forwards them, with the RowScope, Composer and Int, to FichaKt, EditorColeccionKt or InicioKt.
 * Because the slots are untyped, only the pairing of constructor and branch keeps the casts valid.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONObject

class `FichaKt$$ExternalSyntheticLambda76` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int
    /**
     * The meaning of these slots depends on the id; for example, f$5 holds an App for ids 0, 2 and
     * 3 but a ColeccionConf for id 1.
     */
    @JvmField
    val `f$0`: Any?
    @JvmField
    val `f$5`: Any?
    @JvmField
    val `f$1`: Any?
    @JvmField
    val `f$2`: Any?
    @JvmField
    val `f$3`: Any?
    @JvmField
    val `f$4`: Any?
    @JvmField
    val `f$6`: Boolean

    constructor(obra: Obra?, app: App?, action: Function0<*>?, medidas: Medidas?, state: MutableState<*>?,
            fondo: TrailerFondo?, flag: Boolean) {
        // Id 3 constructor. Its values are read back by the else branch, which also catches any id
        // outside 0 to 2.
        `$r8$classId` = 3
        `f$0` = obra
        `f$5` = app
        `f$1` = action
        `f$2` = medidas
        `f$3` = state
        `f$4` = fondo
        `f$6` = flag
    }

    // Runs the lambda body selected by $r8$classId.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Each branch forwards f$6 as a plain Boolean with no cast, but its position varies: it is
        // the last capture for ids 0 and 3 and the first argument for ids 1 and 2.
        when (`$r8$classId`) {
            0 -> {
                val firstText = `f$0` as String?
                val secondText = `f$1` as String?
                val thirdText = `f$2` as String?
                val fourthText = `f$3` as String?
                val json = `f$4` as JSONObject?
                val app = `f$5` as App?
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return FichaKt.`$r8$lambda$MejKkFdFbFy9T7LxO8HbA4g7r9c`(firstText, secondText, thirdText, fourthText, json, app,
                        `f$6`, scope, composer, intValue)
            }
            1 -> {
                // Id 1 reads f$5 as a ColeccionConf, not an App. The target's order (flag, conf,
                // first, second, json, third, fourth) differs from slot order, so each cast picks
                // its slot by field rather than by position.
                val conf = `f$5` as ColeccionConf?
                val firstText = `f$0` as String?
                val secondText = `f$1` as String?
                val json = `f$4` as JSONObject?
                val thirdText = `f$2` as String?
                val fourthText = `f$3` as String?
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return EditorColeccionKt.`$r8$lambda$UU6qUJZxRJwFQwR9ev_aEHLIC68`(`f$6`, conf, firstText, secondText, json,
                        thirdText, fourthText, scope, composer, intValue)
            }
            2 -> {
                val firstText = `f$0` as String?
                val app = `f$5` as App?
                val ver = `f$3` as QueVer?
                val secondText = `f$1` as String?
                val fondo = `f$4` as TrailerFondo?
                val thirdText = `f$2` as String?
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return FichaKt.`$r8$lambda$hjQSPvq4weTciBynSaollo7XbuY`(`f$6`, firstText, app, ver, secondText, fondo,
                        thirdText, scope, composer, intValue)
            }
            else -> {
                val obra = `f$0` as Obra?
                val app = `f$5` as App?
                val action = `f$1` as Function0<*>?
                val medidas = `f$2` as Medidas?
                val state = `f$3` as MutableState<*>?
                val fondo = `f$4` as TrailerFondo?
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                return InicioKt.`$r8$lambda$4itKz7OF8NgLDbKqBfa_ElffVyQ`(obra, app, action, medidas, state, fondo,
                        `f$6`, scope, composer, intValue)
            }
        }
    }

    constructor(firstText: String?, secondText: String?, thirdText: String?, fourthText: String?, json: JSONObject?,
            app: App?, flag: Boolean) {
        // Id 0 stores its values in slots that follow parameter order directly, with the App in
        // f$5.
        `$r8$classId` = 0
        `f$0` = firstText
        `f$1` = secondText
        `f$2` = thirdText
        `f$3` = fourthText
        `f$4` = json
        `f$5` = app
        `f$6` = flag
    }

    constructor(flag: Boolean, conf: ColeccionConf?, firstText: String?, secondText: String?, json: JSONObject?,
            thirdText: String?, fourthText: String?) {
        // Puts the conf in f$5 and the JSON in f$4, which is where the id 1 branch reads them.
        `$r8$classId` = 1
        `f$6` = flag
        `f$5` = conf
        `f$0` = firstText
        `f$1` = secondText
        `f$4` = json
        `f$2` = thirdText
        `f$3` = fourthText
    }

    constructor(flag: Boolean, firstText: String?, app: App?, ver: QueVer?, secondText: String?, fondo: TrailerFondo?,
            thirdText: String?) {
        // The QueVer goes to f$3 and the fondo to f$4, the slots that the id 2 branch casts back.
        `$r8$classId` = 2
        `f$6` = flag
        `f$0` = firstText
        `f$5` = app
        `f$3` = ver
        `f$1` = secondText
        `f$4` = fondo
        `f$2` = thirdText
    }
}
