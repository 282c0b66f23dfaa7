/*
 * Captures six values for a one-argument callback. It routes them to an AjustesKt body taking an
 * Int, a MandoTeleKt pointer body taking an Offset, or an AjustesUsenetKt body taking a String.
 * Each constructor fixes its own id and places values in slots f$0 to f$5 in its own order. f$3
 * and f$4 are declared MutableState, while the other slots change type with the id. invoke casts
 * the single argument to whatever type the chosen body takes.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.zaldetec.nativa.ui.App

// Forwards to the lambda body selected by $r8$classId; the captured values share the f$ slots.
class `AjustesKt$$ExternalSyntheticLambda367` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$3`: MutableState<*>?
    @JvmField val `f$4`: MutableState<*>?
    @JvmField val `f$5`: Any?
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?

    constructor(firstState: MutableState<*>?, secondState: MutableState<*>?, thirdState: MutableState<*>?, fourthState: MutableState<*>?, fifthState: MutableState<*>?, sixthState: MutableState<*>?) {
        // The first three states go to f$3, f$4, f$5 and the last three to f$0, f$1, f$2. The id 2
        // branch reads them in that same sequence, which restores parameter order.
        this.`$r8$classId` = 2
        this.`f$3` = firstState
        this.`f$4` = secondState
        this.`f$5` = thirdState
        this.`f$0` = fourthState
        this.`f$1` = fifthState
        this.`f$2` = sixthState
    }

    override fun invoke(value: Any?): Any? {
        return when (this.`$r8$classId`) {
            // The argument is cast to Int here, so a non-Int value throws before the body runs.
            0 -> AjustesKt.`$r8$lambda$6pmZDAP7dIdC4p219WgkUA8irqc`(this.`f$0` as List<*>?, this.`f$1` as String?, this.`f$2` as LinkedHashMap<*, *>?, this.`f$3`, this.`f$4`, this.`f$5` as MutableState<*>?, value as Int)
            // This branch reads the slots back into the constructor's order: scope, state,
            // LongArray, state, ControlTele, App, then the Offset.
            1 -> `MandoTeleKt$Mando$2$1$3$1$1`.`$r8$lambda$0rs7HZMVlVGi_sEBiuWDystjiMI`(this.`f$0` as PointerInputScope?, this.`f$3`, this.`f$1` as LongArray?, this.`f$4`, this.`f$2` as ControlTele?, this.`f$5` as App?, value as Offset)
            else -> AjustesUsenetKt.`$r8$lambda$rSnjTxWWjDd5nD2JUPa97fMGGtc`(this.`f$3`, this.`f$4`, this.`f$5` as MutableState<*>?, this.`f$0` as MutableState<*>?, this.`f$1` as MutableState<*>?, this.`f$2` as MutableState<*>?, value as String?)
        }
    }

    constructor(scope: PointerInputScope?, firstState: MutableState<*>?, longArray: LongArray?, secondState: MutableState<*>?, tele: ControlTele?, app: App?) {
        this.`$r8$classId` = 1
        this.`f$0` = scope
        this.`f$3` = firstState
        this.`f$1` = longArray
        this.`f$4` = secondState
        this.`f$2` = tele
        this.`f$5` = app
    }

    /**
     * Id 0 stores its parameters in slot order, with the LinkedHashMap in f$2.
     */
    constructor(list: List<*>?, text: String?, map: LinkedHashMap<*, *>?, firstState: MutableState<*>?, secondState: MutableState<*>?, thirdState: MutableState<*>?) {
        this.`$r8$classId` = 0
        this.`f$0` = list
        this.`f$1` = text
        this.`f$2` = map
        this.`f$3` = firstState
        this.`f$4` = secondState
        this.`f$5` = thirdState
    }
}
