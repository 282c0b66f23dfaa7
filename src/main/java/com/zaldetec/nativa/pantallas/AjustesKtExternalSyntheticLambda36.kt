/*
 * Holds an AddonPuesto and an App and, when called with no arguments, forwards both to one of five
 * AjustesKt bodies chosen by classId. Ids 0 to 3 each map to a fixed body, and every other id
 * reaches the fifth.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.ui.App

// Forwards to the lambda body selected by $r8$classId.
class `AjustesKt$$ExternalSyntheticLambda36` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: AddonPuesto?
    @JvmField val `f$1`: App?

    constructor(addonPuesto: AddonPuesto?, app: App?, classId: Int) {
        // No range check is made, so an id such as 7 selects the same body as 4.
        this.`$r8$classId` = classId
        this.`f$0` = addonPuesto
        this.`f$1` = app
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$0EdSM79AxGLH_UBapRRuAb2DS7w`(this.`f$0`, this.`f$1`)
            1 -> AjustesKt.`$r8$lambda$3mrzGwfuYYu56ZnwXMuem22n0Rk`(this.`f$0`, this.`f$1`)
            2 -> AjustesKt.`$r8$lambda$NVVGvhc2hhkU9_V7DMKTqF53oDY`(this.`f$0`, this.`f$1`)
            3 -> AjustesKt.`$r8$lambda$5s6_gjZBi4PXKCoiuNqzjdJ_LYA`(this.`f$0`, this.`f$1`)
            else -> AjustesKt.`$r8$lambda$zoQg2wmbHcmVb69erJUfHjxOqto`(this.`f$0`, this.`f$1`)
        }
    }
}
