/*
 * Stores a function and an App and passes both to one of two targets. The constructor chosen fixes
 * the target: (function, app) gives id 0, which goes to EnTele, and (app, function) gives id 1,
 * which goes to QuitarAddonKt.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class `EnTele$$ExternalSyntheticLambda15` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Function0<*>?
    @JvmField val `f$1`: App?

    constructor(function0: Function0<*>?, app: App?) {
        this.`$r8$classId` = 0
        this.`f$1` = app
        this.`f$0` = function0
    }

    constructor(app: App?, function0: Function0<*>?) {
        // Stores the same slots as the other constructor. Only the id differs, so swapping the
        // argument order at a call site changes which function runs.
        this.`$r8$classId` = 1
        this.`f$1` = app
        this.`f$0` = function0
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            0 -> {
                val function0 = this.`f$0`
                EnTele.`$r8$lambda$_IvzPleSSJMEo2kj_ojCZ9jbWtA`(this.`f$1`, function0)
            }
            else -> QuitarAddonKt.`$r8$lambda$jlP_S62WE23_X1hxkUIl_tlhqQI`(this.`f$1`, this.`f$0`)
        }
    }
}
