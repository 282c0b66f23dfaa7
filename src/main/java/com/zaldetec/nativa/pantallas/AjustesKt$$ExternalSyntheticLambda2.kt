/*
 * Maps an integer id to one of thirty no-argument functions in several screen classes and runs it
 * with nothing captured. Construction only records the id. invoke then calls the matching target
 * and returns its result unchanged. Because there is no captured state, instances with the same id
 * behave identically.
 */
package com.zaldetec.nativa.pantallas

import kotlin.jvm.functions.Function0

/**
 * The id passed here is the only state; nothing else is stored.
 */
class `AjustesKt$$ExternalSyntheticLambda2`(classId: Int) : Function0<Any?> {
    // Selects which lambda body invoke() runs.
    @JvmField val `$r8$classId`: Int = classId

    /**
     * Returns whatever the selected function returns. For example, id 5 runs the AirPlayCripto
     * function and id 21 runs the BuscarBibliotecaKt one.
     */
    override fun invoke(): Any? {
        // Ids 0 to 28 each have their own branch. The ids for one target class sit together, such
        // as 9 to 18 for AjustesKt and 23 to 28 for `ComposableSingletons$AjustesKt`.
        return when (`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$rbRmiYRVyPHEK9827Mg8AIPkYFY`()
            1 -> `EnTeleBasica$preguntarSiSeOye$1`.`$r8$lambda$egf_G8sDEf_21qHXxPteLIY6rK4`()
            2 -> `PrincipalKt$PlayerStreamApp$12$1`.`$r8$lambda$znvst4gphD1Iuioi8lEXt77PTQA`()
            3 -> `PrincipalKt$PlayerStreamApp$13$1`.`$r8$lambda$FYyZLe2y3flbhOAxADN8PnvXMLE`()
            4 -> `PrincipalKt$PlayerStreamApp$8$1`.`$r8$lambda$508AaeyWUaKHJj2XAVIwTTSuhQU`()
            5 -> AirPlayCripto.`$r8$lambda$QG__wdOX2gXc3BO5YtcEgBXlu9I`()
            6 -> AjustesEstrenosKt.`$r8$lambda$JcUFGuyIwsnybjgybJZwBf7PYb0`()
            7 -> AjustesEstrenosKt.`$r8$lambda$e83E_Yj8bOEP_HC1SIa33jekjWE`()
            8 -> AjustesEstrenosKt.`$r8$lambda$UYDDzPEYG6_kX5SQVduOUEc1USI`()
            9 -> AjustesKt.`$r8$lambda$lMbsYyfRS37OHZkQeDfDmYkVjbo`()
            10 -> AjustesKt.`$r8$lambda$n7kCaMH389G2oFCoUsH1nq9qmkc`()
            11 -> AjustesKt.`$r8$lambda$4ZoCOkMkyNIzIFXv8wyCU73Cwak`()
            12 -> AjustesKt.`$r8$lambda$aYj_IY_ck8RrNWwRZSRtkp_udvM`()
            13 -> AjustesKt.`$r8$lambda$rMrLBeFOk_5A5_5MiahJ_GkzQd4`()
            14 -> AjustesKt.`$r8$lambda$tFf7NLqCqK6VCbWcYcv7ThNCnzg`()
            15 -> AjustesKt.`$r8$lambda$dAAeGXvtV6lmN0LOIPoGAGCEPYE`()
            16 -> AjustesKt.`$r8$lambda$qbp_sNPw0RfQFbIK0tmdLrE_CbY`()
            17 -> AjustesKt.`$r8$lambda$YKrTHgdZLNv0_1Uztdh_hziG_68`()
            18 -> AjustesKt.`$r8$lambda$uzAb9XVII68DNVolfUKVFc0JzI4`()
            19 -> AvisosTorrentKt.`$r8$lambda$VEKp5HQgDCFEJNvhaqZt6UIJWb8`()
            20 -> AvisosTorrentKt.`$r8$lambda$_Pna6WZjOiXQk_ibI_Ru_7pjxPE`()
            21 -> BuscarBibliotecaKt.`$r8$lambda$nMZAw4HcuS7gx0pmbryHfSaumvY`()
            22 -> CompartirUiKt.`$r8$lambda$RxyQHspkhdxZ6o5PTtGTxPVZ5mM`()
            23 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$yd2jlSipEE3dix8HAxTdJ8Pp6Z0`()
            24 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$P5P1VdSO_Tfo99dGK9HCQtmFytE`()
            25 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$_c01U6NCEgdniuWdyQzL9qLgXGE`()
            26 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$N0BAgKyQvrB5u0AXYwlzOryG_O4`()
            27 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$YJzElKo74pN8FZXFqjFgI4lS4uA`()
            // The branch below catches 29 and every other value not listed, including negative
            // ids.
            28 -> `ComposableSingletons$AjustesKt`.`$r8$lambda$aV03Zlujbd9OieJvRWsitZUcyxY`()
            else -> `ComposableSingletons$AjustesKt`.`$r8$lambda$rsfuEZRIfFwvceYRsaoqYposxJI`()
        }
    }
}
