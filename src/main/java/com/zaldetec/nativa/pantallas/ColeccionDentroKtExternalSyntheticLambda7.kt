/*
 * Holds a ColeccionConf, two Strings and an App as a no-argument callback. Each call passes all
 * four stored values, in field order, to one of three static bodies picked by the stored id.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

// Shared callback lambda: classId picks which generated body runs.
class ColeccionDentroKtExternalSyntheticLambda7(
    val `f$0`: ColeccionConf,
    val `f$1`: String,
    val `f$2`: App,
    val `f$3`: String,
    val `$r8$classId`: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Ids other than 0 and 1 all run the last body.
            0 -> `$r8$lambda$o_6BuN7H1pxPBSWxymQpiPnLXd8`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
            1 -> `$r8$lambda$mwr_IBPnO7aec8ChFYwN3Fin9_s`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
            else -> `$r8$lambda$52UNZi9vwGd7h8aPebbGjGiW5qM`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3`)
        }
    }
}
