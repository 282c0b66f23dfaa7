/*
 * Runs one of ten no-argument actions, each a static EstrenosKt helper that receives the captured
 * filters object and then the string.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import kotlin.jvm.functions.Function0

// Backs ten filter actions of Estrenos.kt, picked by the class id.
class `EstrenosKt$$ExternalSyntheticLambda7`(
    @JvmField val `f$0`: FiltrosEstrenos?,
    @JvmField val `f$1`: String?,
    @JvmField val `$r8$classId`: Int,
) : Function0<Any?> {

    /**
     * Returns whatever the chosen helper returns, and does no casting of its own.
     */
    override fun invoke(): Any? {
        // Class ids 0 to 8 map one-to-one onto the first nine helpers, while 9 and any other
        // value, negatives included, fall to the last.
        return when (`$r8$classId`) {
            0 -> EstrenosKt.`$r8$lambda$RnYgzDgDyj_3jYMpSxgMX8r_e5E`(`f$0`, `f$1`)
            1 -> EstrenosKt.`$r8$lambda$z5OYYZoxw_wePKqqgD58VDNYZpE`(`f$0`, `f$1`)
            2 -> EstrenosKt.`$r8$lambda$8NTAJqMs_yjrHVphl3iHZqmzeVY`(`f$0`, `f$1`)
            3 -> EstrenosKt.`$r8$lambda$wazfCr3v_oFg01pjud3wtfTRXlw`(`f$0`, `f$1`)
            4 -> EstrenosKt.`$r8$lambda$NMqKTWSCGcZRMktPGcZoHx3fO5o`(`f$0`, `f$1`)
            5 -> EstrenosKt.`$r8$lambda$r_mPO_x3_pvInErTC5lVNgAZnGg`(`f$0`, `f$1`)
            6 -> EstrenosKt.`$r8$lambda$CqIP873XNDq_SPZrhUGDx_c96UA`(`f$0`, `f$1`)
            7 -> EstrenosKt.`$r8$lambda$IsbI1tYwjas6VV21Smid7zxpvDU`(`f$0`, `f$1`)
            8 -> EstrenosKt.`$r8$lambda$FSlVks53wE6RV3ZxrYKMohQ_OSM`(`f$0`, `f$1`)
            else -> EstrenosKt.`$r8$lambda$TCksIyrOoPmi8lHZPk9DTeSrt4Q`(`f$0`, `f$1`)
        }
    }
}
