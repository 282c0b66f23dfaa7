/*
 * Captures an Addons and an AddonPuesto for a one-argument callback. It casts the argument to
 * Boolean and passes all three to one of three AjustesKt bodies chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons

// Forwards the toggled value to the lambda body selected by $r8$classId.
class `AjustesKt$$ExternalSyntheticLambda382` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Addons?
    @JvmField val `f$1`: AddonPuesto?

    constructor(addons: Addons?, addonPuesto: AddonPuesto?, classId: Int) {
        // Ids 0 and 1 pick fixed bodies, and any other value picks the third.
        this.`$r8$classId` = classId
        this.`f$0` = addons
        this.`f$1` = addonPuesto
    }

    override fun invoke(value: Any?): Any? {
        val classId = this.`$r8$classId`
        // The cast runs before the branch, so a null or non-Boolean argument throws for every id.
        val booleanValue = value as Boolean
        return when (classId) {
            0 -> AjustesKt.`$r8$lambda$wf3DsE5T2xrDuBjMpjHahjzIJ7I`(this.`f$0`, this.`f$1`, booleanValue)
            1 -> AjustesKt.`$r8$lambda$6UI_cbV45CVVMrYiydPfvkECaTg`(this.`f$0`, this.`f$1`, booleanValue)
            else -> AjustesKt.`$r8$lambda$4IqP2PEGognw69X4VJoN7AP_b5k`(this.`f$0`, this.`f$1`, booleanValue)
        }
    }
}
