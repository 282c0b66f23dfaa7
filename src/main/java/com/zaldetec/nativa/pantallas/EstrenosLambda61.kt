/*
 * Forwards a call with a Composer and an Int to one of three static helpers, chosen by the class
 * id: 0 picks the EstrenosKt helper, 1 picks the first TrailerFondoKt helper, and any other value
 * picks the second. The untyped fields f$1 to f$3 are cast differently in each branch. For id 0
 * they must be a LocalDate, a List and an Int?, and otherwise a TrailerFondo and two Strings. A
 * constructor must therefore store values that match the class id it passes, or invoke throws
 * ClassCastException.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import java.time.LocalDate
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

// Shared by a composable of Estrenos.kt and two of TrailerFondo.kt, picked by the class id.
class `EstrenosKt$$ExternalSyntheticLambda61`(
    @JvmField val `f$0`: App?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: Any?,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: Int,
    @JvmField val `$r8$classId`: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * The App, the Function0 and both Int fields reach every helper uncast and in the same
     * positions, with the Composer and the Int argument last.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val date = `f$1` as LocalDate?
                val list = `f$2` as List<*>?
                val integer = `f$3` as Int?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                EstrenosKt.`$r8$lambda$eE_CYIVkTp4yLNu0qHcB9EOW_HM`(`f$0`, date, list, integer, `f$4`, `f$5`, `f$6`,
                    composer, intValue)
            }
            1 -> {
                val fondo = `f$1` as TrailerFondo?
                val text = `f$2` as String?
                val otherText = `f$3` as String?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                TrailerFondoKt.`$r8$lambda$8A_Qp9PtvaORGrg2U10ezdh6F_E`(`f$0`, fondo, text, otherText, `f$4`, `f$5`,
                    `f$6`, composer, intValue)
            }
            else -> {
                val fondo = `f$1` as TrailerFondo?
                val text = `f$2` as String?
                val otherText = `f$3` as String?
                val composer = p1 as Composer?
                val intValue = p2 as Int
                TrailerFondoKt.`$r8$lambda$jGTAXApdDSwq2aV5Cad9_pldVhI`(`f$0`, fondo, text, otherText, `f$4`, `f$5`,
                    `f$6`, composer, intValue)
            }
        }
    }
}
