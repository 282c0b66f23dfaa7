/*
 * Stateless one-argument dispatcher: the id given at construction alone selects which of thirty
 * static functions receives the argument. Nothing is captured, so two instances with the same id
 * behave the same. The single argument is cast to whatever type the chosen target takes, so a
 * caller must pass a value that fits the id it used.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

import com.google.android.gms.cast.MediaTrack
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.reproductor.Pista

import kotlin.text.MatchResult

class `EnTele$$ExternalSyntheticLambda12` : Function1<Any?, Any?> {
    /**
     * Selects the branch. Values 0 to 28 have their own branch, and every other value takes the
     * EnvioDlna branch for PistasArchivo.Pista.
     */
    @JvmField val `$r8$classId`: Int

    constructor(i: Int) {
        this.`$r8$classId` = i
    }

    /**
     * Branches that cast to Byte, Boolean or Int fail when o is null. The String, Etiqueta, Pista
     * and other nullable casts let null through to the target.
     */
    override fun invoke(o: Any?): Any? {
        return when (this.`$r8$classId`) {
            0 -> EnTele.`$r8$lambda$YkDqnxRbuVsMyT3Dtkcrrd1pIlw`(o as Byte)
            1 -> ClavePendiente.`$r8$lambda$sAEpdngwy4r9Xej7FffAf6i_Z4w`(o as String?)
            2 -> ColeccionesKt.`$r8$lambda$i0MIiOE1_BpYiZVulKDq0m1jQSs`(o as ContentDrawScope?)
            3 -> CompartirUiKt.`$r8$lambda$7cwht8zTqYbZ3u4_ptqMQwpMGkk`(o as String?)
            // Ids 4 to 8 all take a Boolean but reach five different functions, so the id, not the
            // argument, decides the behaviour.
            4 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$g1TYtNMPyAO2XJ53Ogc3P9gVUbw`(o as Boolean)
            5 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$QlrS5PpiumKd_JrFjHC3x2cCbOU`(o as Boolean)
            6 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$_JTUqOQQOKIkVw06dO84m_exlD8`(o as Boolean)
            7 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$vRA_rzaku0uk71MgnNv_0J4cbaM`(o as Boolean)
            8 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$z63WUkxHchnE6MVMe_w0llTQd_o`(o as Boolean)
            // Ids 9 and 10 take an Int, so a boxed Integer must be passed in.
            9 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$xGcu7koLjMhdAKhMEfCcr0LEw7M`(o as Int)
            10 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$Do9OLn5YqZ_ZiG_cPHkE9sz6eu8`(o as Int)
            11 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$yqbudEM1FhrVmm67B_e0Hqk6Nc0`(o as String?)
            12 -> Conversor.`$r8$lambda$lLGo32JNnwqFl__KYQo0SoHoG4I`(o as Byte)
            13 -> Conversor.`$r8$lambda$30c3kIvTncnwENwBmP7HvTC5O0I`(o as String?)
            14 -> Conversor.Companion.`$r8$lambda$qU7bVHeUfsdHqunV2FJPzIpGw6o`(o as Int)
            15 -> EditorColeccionKt.`$r8$lambda$JppU7Q38_graFQK__iB0q2O4Mjk`(o as Etiqueta?)
            16 -> EditorColeccionKt.`$r8$lambda$Zb3nVjKBt_zDcKUDrIbxz1VpEC0`(o as Etiqueta?)
            17 -> EditorColeccionKt.`$r8$lambda$dFK0Wm1zLoA2djI4_rfd15RdcSY`(o as Etiqueta?)
            18 -> EditorColeccionKt.`$r8$lambda$7_V8peXLHX72NY5B13aKkeIiIa8`(o as Etiqueta?)
            19 -> EditorColeccionKt.`$r8$lambda$7OsNn6RRqw_8X1Ph7DhhTuh_T04`(o as String?)
            20 -> EditorColeccionKt.`$r8$lambda$C3INsDxHpvR4pXW4tUcGAm9G2_0`(o as String?)
            21 -> EnTeleAirPlay.`$r8$lambda$nNvG8n1jTXxuRGSfSkeIHSsbvnM`(o as String?)
            // Takes the Pista type from the reproductor package, unlike the else branch, which
            // takes PistasArchivo.Pista.
            22 -> `EnTeleAirPlay$control$1`.`$r8$lambda$_NO0i5wawSayOipvSMiWgTCgjNs`(o as Pista?)
            23 -> EnTeleBasica.`$r8$lambda$VRpXJtVmcm_T2JSwECzw0OjKi0I`(o as MatchResult?)
            24 -> EnTeleBasica.`$r8$lambda$VQoqgAel8rv1uuT146t5BzsB1yY`(o as MediaTrack?)
            25 -> EnTeleBasica.`$r8$lambda$P2WCMkq5GXa0JHsLMs0J02k_nAw`(o as Pista?)
            26 -> EnTeleDlna.`$r8$lambda$r4Bxlk4jTFYr0PABJ6xtbQunAxE`(o as String?)
            27 -> EnTeleDlna.`$r8$lambda$Qv4pC9ZpRfQKtzzt_q0IQUYSOcQ`(o as Pair<*, *>?)
            // Both EnvioDlna branches handle a track type. The else branch is reached by any id
            // other than 0 to 28.
            28 -> EnvioDlna.`$r8$lambda$oSU4bVtlZ7C52oWYqkwd3FsAadQ`(o as Pista?)
            else -> EnvioDlna.`$r8$lambda$pBM5YtqeISXv1zZPffDh3s7_WjA`(o as PistasArchivo.Pista?)
        }
    }
}
