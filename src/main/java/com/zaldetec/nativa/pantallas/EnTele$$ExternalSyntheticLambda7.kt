/*
 * Runnable that holds an App and a Socket and passes both, unchanged and in that order, to EnTele
 * for id 0 or to DesdeMovil for any other id.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

import java.net.Socket

class `EnTele$$ExternalSyntheticLambda7` : Runnable {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App?
    @JvmField val `f$1`: Socket?

    constructor(app: App?, socket: Socket?, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = app
        this.`f$1` = socket
    }

    override fun run() {
        when (this.`$r8$classId`) {
            0 -> EnTele.`$r8$lambda$zP_hDR97hHRhqa6yJLox3wJJPoI`(this.`f$0`, this.`f$1`)
            else -> DesdeMovil.`$r8$lambda$LP5ZvywwRsjdWKBiasaIqSUZakE`(this.`f$0`, this.`f$1`)
        }
    }
}
