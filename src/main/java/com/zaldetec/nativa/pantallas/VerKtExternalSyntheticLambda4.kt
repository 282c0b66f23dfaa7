/*
 * Adapts a call taking a Composer and an Int into one of five fixed functions in VerKt, AjustesKt
 * and PerfilesKt. An id chosen at construction picks the function, and the id never changes
 * afterwards. Each constructor fills the same eight fields, but what they hold differs by id. So
 * invoke() casts the fields back to the types that branch expects, then forwards them with the two
 * call arguments.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

// Shared lambda holder; $r8$classId selects which lambda body invoke() runs.
class VerKtExternalSyntheticLambda4 : Function2<Any?, Any?, Any?> {
    /**
     * 0 to 3 have their own branches; any other value runs the PerfilesKt branch.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * Typed Any? because its contents vary by id: a List for 0, a Cuenta for 1 and 3, a
     * BuscarConIa for 2, and a Perfil otherwise.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?
    @JvmField val `f$2`: MutableState<*>
    /**
     * Like f$2 and f$3, forwarded without a cast in every branch.
     */
    @JvmField val `f$6`: App
    @JvmField val `f$7`: Any?
    @JvmField val `f$3`: MutableState<*>

    /**
     * Fixes the id at 2, whose branch reads f$1, f$4 and f$5 as ClavePendiente and f$7 as the
     * Proveedor.
     */
    constructor(ia: BuscarConIa, pendiente: ClavePendiente, pendiente1: ClavePendiente,
            pendiente2: ClavePendiente, state: MutableState<*>, app: App, proveedor: BuscarConIa.Proveedor,
            state1: MutableState<*>) {
        `$r8$classId` = 2
        `f$0` = ia
        `f$1` = pendiente
        `f$4` = pendiente1
        `f$5` = pendiente2
        `f$2` = state
        `f$6` = app
        `f$7` = proveedor
        `f$3` = state1
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        // If a field does not hold the type its branch expects, the cast throws
        // ClassCastException. For instance, the id-taking constructor puts MutableStates in f$4
        // and f$5, which branch 0 casts to QueVer and SerieSegun.
        return when (`$r8$classId`) {
            0 -> {
                val list = `f$0` as List<*>
                val medidas = `f$1` as Medidas
                val ver = `f$4` as QueVer
                val segun = `f$5` as SerieSegun
                val enlace = `f$7` as Enlace
                // The call arguments arrive as Any?; a first argument that is not a Composer, or a
                // second that is null or not an Int, fails these casts.
                val composer = o as Composer
                val intValue = o1 as Int
                VerKt.`$r8$lambda$16y76TS_0M5Nziygv_C_lYCKo7o`(list, medidas, `f$2`, `f$3`, ver, segun, `f$6`,
                        enlace, composer, intValue)
            }
            1 -> {
                val cuenta = `f$0` as Cuenta
                val state = `f$1` as MutableState<*>
                val state1 = `f$4` as MutableState<*>
                val state2 = `f$5` as MutableState<*>
                val state3 = `f$7` as MutableState<*>
                val composer = o as Composer
                val intValue = o1 as Int
                AjustesKt.`$r8$lambda$4TjnriA5eAxMFP_zPG8Kb5SYZKQ`(`f$6`, cuenta, `f$2`, `f$3`, state, state1,
                        state2, state3, composer, intValue)
            }
            2 -> {
                val ia = `f$0` as BuscarConIa
                val pendiente = `f$1` as ClavePendiente
                val pendiente1 = `f$4` as ClavePendiente
                val pendiente2 = `f$5` as ClavePendiente
                val proveedor = `f$7` as BuscarConIa.Proveedor
                val composer = o as Composer
                val intValue = o1 as Int
                AjustesKt.`$r8$lambda$CuwgxNBRTzbnKPo7Wf6N_E7Q6N0`(ia, pendiente, pendiente1, pendiente2, `f$2`,
                        `f$6`, proveedor, `f$3`, composer, intValue)
            }
            3 -> {
                val cuenta = `f$0` as Cuenta
                val s = `f$1` as String
                val state = `f$4` as MutableState<*>
                val state1 = `f$5` as MutableState<*>
                val state2 = `f$7` as MutableState<*>
                val composer = o as Composer
                val intValue = o1 as Int
                AjustesKt.`$r8$lambda$ZxU_A1eie72tgKc28O6RnEQxVHg`(`f$6`, cuenta, s, `f$2`, `f$3`, state, state1,
                        state2, composer, intValue)
            }
            else -> {
                val perfil = `f$0` as Perfil
                val function = `f$1` as Function1<*, *>
                val state = `f$4` as MutableState<*>
                val state1 = `f$5` as MutableState<*>
                val state2 = `f$7` as MutableState<*>
                val composer = o as Composer
                val intValue = o1 as Int
                PerfilesKt.`$r8$lambda$cKpf48IUDK6_Pzp7f70Jd9nUKmQ`(`f$6`, perfil, function, `f$2`, `f$3`, state,
                        state1, state2, composer, intValue)
            }
        }
    }

    /**
     * Stores cuenta in f$0 and state2 in f$1 out of parameter order, so branch 1 still hands
     * AjustesKt the six states in parameter order, with cuenta second after app.
     */
    constructor(app: App, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
            state3: MutableState<*>, state4: MutableState<*>, cuenta: Cuenta, state5: MutableState<*>) {
        `$r8$classId` = 1
        `f$6` = app
        `f$0` = cuenta
        `f$2` = state
        `f$3` = state1
        `f$1` = state2
        `f$4` = state3
        `f$5` = state4
        `f$7` = state5
    }

    /**
     * The only constructor that takes the id from its caller. Its layout fits branch 1, branch 3
     * (a Cuenta and a String in o and o1) and the PerfilesKt branch (a Perfil and a Function1).
     */
    constructor(app: App, o: Any?, o1: Any?, state: MutableState<*>, state1: MutableState<*>,
            state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, i: Int) {
        `$r8$classId` = i
        `f$6` = app
        `f$0` = o
        `f$1` = o1
        `f$2` = state
        `f$3` = state1
        `f$4` = state2
        `f$5` = state3
        `f$7` = state4
    }

    constructor(list: List<*>, medidas: Medidas, state: MutableState<*>, state1: MutableState<*>,
            ver: QueVer, segun: SerieSegun, app: App, enlace: Enlace) {
        `$r8$classId` = 0
        `f$0` = list
        `f$1` = medidas
        `f$2` = state
        `f$3` = state1
        `f$4` = ver
        `f$5` = segun
        `f$6` = app
        `f$7` = enlace
    }
}
