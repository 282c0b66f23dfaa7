/*
 * Stores six captured values and, as a three-argument callback taking a layout scope, a Composer
 * and an Int, passes them to one of three functions: an ExplorarKt one for selector 0 and
 * EditorAvatarKt ones otherwise. Every field except f$1 is typed Any?, so each branch casts them
 * to the types its target expects. The first constructor fixes the selector at 2 and stores the
 * two states in swapped fields. The second constructor takes the selector and stores its arguments
 * in order.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zaldetec.nativa.ui.Medidas

import java.util.ArrayList

import kotlinx.coroutines.CoroutineScope

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda25` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Float
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?

    constructor(list: ArrayList<*>, f: Float, str: String, context: Context, state: MutableState<*>, state2: MutableState<*>) {
        this.`$r8$classId` = 2
        this.`f$0` = list
        this.`f$1` = f
        this.`f$2` = str
        this.`f$3` = context
        // The first MutableState goes to f$5 and the second to f$4. Branch 2 passes f$5 before
        // f$4, so the target still receives them in constructor order.
        this.`f$5` = state
        this.`f$4` = state2
    }

    /**
     * In this general form the selector comes last and each value lands in the field of the same
     * position. The caller must supply values whose runtime types match the casts of the chosen
     * branch, or invoke throws ClassCastException.
     */
    constructor(obj: Any?, f: Float, obj2: Any?, obj3: Any?, obj4: Any?, obj5: Any?, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = obj
        this.`f$1` = f
        this.`f$2` = obj2
        this.`f$3` = obj3
        this.`f$4` = obj4
        this.`f$5` = obj5
    }

    override fun invoke(obj: Any?, obj2: Any?, obj3: Any?): Any? {
        return when (this.`$r8$classId`) {
            // The nullable casts let a null field pass through, but the trailing cast of obj3 to
            // Int throws on null.
            0 -> ExplorarKt.`$r8$lambda$edhvbc8J9gVeBgIydqJ7OSsnVxw`(this.`f$0` as EstadoExplorar?, this.`f$1`, this.`f$2` as Medidas?, this.`f$3` as CoroutineScope?, this.`f$4` as FiltrosExplorar?, this.`f$5` as MutableState<*>?, obj as FlowRowScope?, obj2 as Composer?, obj3 as Int)
            1 -> EditorAvatarKt.`$r8$lambda$g0CNUqDL_1OPuFWhoNFOzsFcks8`(this.`f$0` as Function3<*, *, *, *>?, this.`f$1`, this.`f$2` as Function2<*, *, *>?, this.`f$3` as Function2<*, *, *>?, this.`f$4` as ScrollState?, this.`f$5` as Function4<*, *, *, *, *>?, obj as RowScope?, obj2 as Composer?, obj3 as Int)
            else -> EditorAvatarKt.`$r8$lambda$Ypec7qyjy19kC_ES83TtzdnxuDU`(this.`f$0` as ArrayList<*>?, this.`f$1`, this.`f$2` as String?, this.`f$3` as Context?, this.`f$5` as MutableState<*>?, this.`f$4` as MutableState<*>?, obj as FlowRowScope?, obj2 as Composer?, obj3 as Int)
        }
    }
}
