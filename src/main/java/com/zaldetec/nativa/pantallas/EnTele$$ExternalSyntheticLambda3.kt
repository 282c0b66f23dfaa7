/*
 * Holds a function and an App and, when called with a scope, a Composer and an Int, passes them to
 * one of four targets chosen by the id. Id 0 casts the first argument to RowScope, and ids 1 and
 * up cast it to Capa. A caller must therefore match the scope type to the id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa

class `EnTele$$ExternalSyntheticLambda3` : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: App?
    @JvmField val `f$0`: Function0<*>?

    constructor(function0: Function0<*>?, app: App?) {
        this.`$r8$classId` = 0
        this.`f$0` = function0
        this.`f$1` = app
    }

    /**
     * Lets the caller pick the id. It is meant for ids 1 and above, whose targets take the App
     * before the function.
     */
    constructor(app: App?, function0: Function0<*>?, i: Int) {
        this.`$r8$classId` = i
        this.`f$1` = app
        this.`f$0` = function0
    }

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Only branch 0 passes the function before the App and casts the first argument to
            // RowScope.
            0 -> EnTele.`$r8$lambda$EplsGU4tUEFoHeEJQOrsOE645iY`(this.`f$0`, this.`f$1`, o as RowScope?, o1 as Composer?, o2 as Int)
            1 -> AjustesKt.`$r8$lambda$KWcbwvbGJqLzBXbIVivlv7ND_cA`(this.`f$1`, this.`f$0`, o as Capa?, o1 as Composer?, o2 as Int)
            2 -> AjustesKt.`$r8$lambda$sUWed__ivvP_VXUSpEVgJXJ4rew`(this.`f$1`, this.`f$0`, o as Capa?, o1 as Composer?, o2 as Int)
            else -> PerfilesKt.`$r8$lambda$N5uKGa0YOHBVSlW_FIeZXGEN1Io`(this.`f$1`, this.`f$0`, o as Capa?, o1 as Composer?, o2 as Int)
        }
    }
}
