/*
 * Turns a call with a RowScope, a Composer and an Int into a call on one of two static EstrenosKt
 * helpers. It passes first the three dates, the one-argument function and the map captured at
 * construction. Class id 0 picks the first helper, any other value picks the second, and both
 * helpers get identical arguments.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import java.time.LocalDate
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

// One class backs two row lambdas of Estrenos.kt, picked by the class id.
class `EstrenosKt$$ExternalSyntheticLambda53`(
    @JvmField val `f$0`: LocalDate?,
    @JvmField val `f$1`: Function1<*, *>?,
    @JvmField val `f$2`: LocalDate?,
    @JvmField val `f$3`: LocalDate?,
    @JvmField val `f$4`: Map<*, *>?,
    @JvmField val `$r8$classId`: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val date = `f$0`
                val date1 = `f$2`
                val date2 = `f$3`
                // The first two arguments may be null, but a non-Int or null third argument throws
                // at the Int cast.
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                EstrenosKt.`$r8$lambda$SHoq__Ef6GZ__twVQ8JoK7h5_0E`(date, `f$1`, date1, date2, `f$4`, scope,
                    composer, intValue)
            }
            else -> {
                val date = `f$0`
                val date1 = `f$2`
                val date2 = `f$3`
                val scope = p1 as RowScope?
                val composer = p2 as Composer?
                val intValue = p3 as Int
                EstrenosKt.`$r8$lambda$eHzP_bF_GLdEbYZzgCQmAb4Drxg`(date, `f$1`, date1, date2, `f$4`, scope,
                    composer, intValue)
            }
        }
    }
}
