/*
 * Runnable that hands its stored App to one of two EnTele functions: id 0 picks the first, and
 * every other id picks the second.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class `EnTele$$ExternalSyntheticLambda1` : Runnable {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App?

    constructor(i: Int, app: App?) {
        this.`$r8$classId` = i
        this.`f$0` = app
    }

    override fun run() {
        when (this.`$r8$classId`) {
            0 -> EnTele.`$r8$lambda$QK2rQRtvo5v0k36JwCagWxZ18hU`(this.`f$0`)
            else -> EnTele.`$r8$lambda$269KDNVLfVtco0p1r8oBdGzu0Vg`(this.`f$0`)
        }
    }
}
