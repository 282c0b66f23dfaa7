/*
 * Holds one MutableState and acts as a one-argument callback: invoke casts the incoming value to
 * the type the chosen target expects and passes it along with the state. The tag selects among
 * thirty targets spread over AjustesKt, AjustesCatalogosKt, AjustesEstrenosKt, FichaKt, PersonaKt
 * and nested AjustesKt classes. Most branches expect a String, but some expect an Int, a
 * JSONObject, a Boolean or LayoutCoordinates. The caller must pass the type that matches its tag,
 * or invoke throws.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

import org.json.JSONObject

/** One-argument callback over a state; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda11`(i: Int, state: MutableState<*>) : Function1<Any?, Any?> {
    /**
     * Tags 0 to 28 are listed; any other value uses the else branch, which treats the argument as
     * a String.
     */
    @JvmField val `$r8$classId`: Int = i
    @JvmField val `f$0`: MutableState<*> = state

    override fun invoke(o: Any?): Any? {
        when (`$r8$classId`) {
            0 -> return AjustesKt.`$r8$lambda$7DaqRrxP9oLWVvNON9GTGTaDSUQ`(`f$0`, o as String)
            // Tags 1 and 2 pass the Int argument first and the state second, the reverse of the
            // other branches.
            1 -> return `AjustesKt$Actualizaciones$1$7$2$1$1`.`$r8$lambda$_b3Tda_jxdr_xSGTfejLvMqyjQY`(o as Int, `f$0`)
            2 -> return `AjustesKt$preguntarVersionNueva$1$1$1$5$2$1$1`.`$r8$lambda$3haNIXDB_KB_C2yA7z62_OWsk10`(o as Int,
                    `f$0`)
            // Tags 3 and 4 take a JSONObject, cast before the call, so a value of another type
            // such as a JSONArray throws here.
            3 -> return `FichaKt$PantallaFicha$2$1`.`$r8$lambda$CeKET5f9wTvcFX05OBlCgTpFpn8`(`f$0`, o as JSONObject)
            4 -> return `PersonaKt$PantallaPersona$1$1`.`$r8$lambda$_J4yf3TpKpKJR6qJx9nPT736wjs`(`f$0`, o as JSONObject)
            5 -> return AjustesCatalogosKt.`$r8$lambda$UYZON_tUgtbVV3Esur0_Lo_ciys`(`f$0`, o as String)
            6 -> return AjustesCatalogosKt.`$r8$lambda$B3PLjJKT30pyLhf8gXFq5GbYA_0`(`f$0`, o as String)
            7 -> return AjustesCatalogosKt.`$r8$lambda$uDOJXz24drGASvARLi4Q3_Opke4`(`f$0`, o as String)
            8 -> return AjustesEstrenosKt.`$r8$lambda$0Svbzpj8Usogstx2UxpBvjVBeQI`(`f$0`, o as String)
            9 -> return AjustesEstrenosKt.`$r8$lambda$QCm14JS1BuTR1qGw2h2m2y8HFOY`(`f$0`, o as String)
            10 -> return AjustesKt.`$r8$lambda$pJGtfdGcgpPmp3joIBP5h60imcY`(`f$0`, o as String)
            11 -> return AjustesKt.`$r8$lambda$2fq5EdgLqWYzh4uYerTFGTYRMxc`(`f$0`, o as String)
            12 -> return AjustesKt.`$r8$lambda$9RZ9iFMJgZtrg_aU2pzU4Lf8ICw`(`f$0`, o as String)
            13 -> return AjustesKt.`$r8$lambda$Gyb8RSYaEdEWXbWgkPt3CJ_X_KM`(`f$0`, o as String)
            14 -> return AjustesKt.`$r8$lambda$67fNt4Fy15_P2JfPfL1PsNFFru4`(`f$0`, o as String)
            15 -> return AjustesKt.`$r8$lambda$7BwfFg5NqEfLxGKF5__42xRzmuw`(`f$0`, o as String)
            16 -> return AjustesKt.`$r8$lambda$pQrZsFNmO1x83SMRX9aSrtpcwjM`(`f$0`, o as String)
            // Tags 17 and 18 unbox the argument to a Boolean before passing it, so a null argument
            // throws instead of reaching the target.
            17 -> {
                val booleanValue = o as Boolean
                return AjustesKt.`$r8$lambda$g_4PnuZQ4tRpKo8zJRYv1rt7nVY`(`f$0`, booleanValue)
            }
            18 -> {
                val booleanValue = o as Boolean
                return AjustesKt.`$r8$lambda$pm2iHU2qMSeL9KcTqQAguzHWSzw`(`f$0`, booleanValue)
            }
            19 -> return AjustesKt.`$r8$lambda$p_iLRQFr71EU8xY72BYTc2QIx90`(`f$0`, o as String)
            20 -> return AjustesKt.`$r8$lambda$4bhPeG7hOuE2gOjkBN9lGgq_kks`(`f$0`, o as String)
            21 -> return AjustesKt.`$r8$lambda$sjB_5EaA_UJoM9_xA6VJrazx3qY`(`f$0`, o as String)
            22 -> return AjustesKt.`$r8$lambda$xFM6WpW6_3FlzdU6TffeHQVO7ag`(`f$0`, o as String)
            // Tag 23 is the only branch taking LayoutCoordinates, the type that Compose layout
            // callbacks such as onGloballyPositioned receive.
            23 -> return AjustesKt.`$r8$lambda$C_WwGbEhY6Xo5ktlws7Y_luOg6A`(`f$0`, o as LayoutCoordinates)
            24 -> return AjustesKt.`$r8$lambda$wNaDeXCVbdwPLTSOXIUtAd1Pu0Q`(`f$0`, o as String)
            25 -> return AjustesKt.`$r8$lambda$gZS_Tnm7_lIC5gy5aCaKr_ETT1o`(`f$0`, o as String)
            26 -> return AjustesKt.`$r8$lambda$mwuQ99dZ9CB0PvUyPeSbUPymBtE`(`f$0`, o as String)
            27 -> return AjustesKt.`$r8$lambda$IvTWA6pQIK9xEIO2dQxAtX9ngOY`(`f$0`, o as String)
            28 -> return AjustesKt.`$r8$lambda$92vh2X9opRI2BFSP3euvDpCavPc`(`f$0`, o as String)
            else -> return AjustesKt.`$r8$lambda$N4Ga6VfVdy9mW1BD4AkTFiaYIt8`(`f$0`, o as String)
        }
    }
}
