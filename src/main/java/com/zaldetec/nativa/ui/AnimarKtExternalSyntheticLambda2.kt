/*
 * A three-argument function object that captures one object and a Boolean. It passes them, with a
 * Modifier, Composer and Int, to an AnimarKt body (id 0) or an AddonsApp body (id 1). Each
 * constructor fixes the id.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.addons.app.AddonDeLaApp
import com.zaldetec.nativa.addons.app.AddonsApp

class AnimarKtExternalSyntheticLambda2 : Function3<Any?, Any?, Any?, Any?> {
    // Selects which lambda body this instance runs.
    @JvmField
    val classId: Int
    @JvmField
    val capturedObject: Any?
    @JvmField
    val capturedFlag: Boolean

    /**
     * Always sets id 0. The capture is passed on without a cast, so it can be of any type.
     */
    constructor(captured: Any?, flag: Boolean) {
        this.classId = 0
        this.capturedObject = captured
        this.capturedFlag = flag
    }

    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (classId) {
            0 -> return AnimarKt.`InsigniaPequena$lambda$33`(capturedObject, capturedFlag, first as Modifier, second as Composer, third as Int)
            else -> return AddonsApp.`AddonInsigniaCompacta$lambda$1`(capturedFlag, capturedObject as AddonDeLaApp, first as Modifier, second as Composer, third as Int)
        }
    }

    /**
     * Always sets id 1, with the capture typed as AddonDeLaApp so that the branch's cast holds.
     */
    constructor(flag: Boolean, addonDeLaApp: AddonDeLaApp) {
        this.classId = 1
        this.capturedFlag = flag
        this.capturedObject = addonDeLaApp
    }
}
