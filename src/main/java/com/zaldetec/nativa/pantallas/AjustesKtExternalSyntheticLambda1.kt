/*
 * Wraps one App reference in a no-argument callback, and the integer tag given at construction
 * picks which of thirty target functions receives that App when invoke runs. The targets sit in
 * AjustesKt, AjustesCatalogosKt, AjustesEstrenosKt and nested EnTele and PrincipalKt classes, so
 * one class serves callbacks from several screens. Invoke returns whatever the chosen target
 * returns, unchanged.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

/** Callback over the app state; `$r8$classId` selects which body runs. */
class `AjustesKt$$ExternalSyntheticLambda1`(i: Int, app: App) : Function0<Any?> {
    /**
     * Tags 0 to 28 select a named branch; any other value, negative or above 28, reaches the else
     * branch, so an unlisted tag still calls a function rather than failing.
     */
    @JvmField val `$r8$classId`: Int = i
    /**
     * The only captured value; every branch passes this same App reference as its sole argument.
     */
    @JvmField val `f$0`: App = app

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> AjustesKt.`$r8$lambda$QLfG8swdXcskYesKcM_VSf_Joj4`(`f$0`)
            // Tags 1 and 2 route into EnTele nested classes, and tags 3 to 9 into PrincipalKt
            // nested classes, so the numbers are not grouped by target file; look up a tag's
            // target before reusing it.
            1 -> `EnTele$atender$1$dicho$1`.`$r8$lambda$x4VLGQuiZprqPq91E6Oo5jg_k1w`(`f$0`)
            2 -> `EnTele$enviar$1`.`$r8$lambda$zI4TzKov_DrbNNBceKaMypGRcs4`(`f$0`)
            3 -> `PrincipalKt$PlayerStreamApp$10$1`.`$r8$lambda$JmuGGgbNZKVZxxpqAOtW7Gt3Hp4`(`f$0`)
            4 -> `PrincipalKt$PlayerStreamApp$11$1`.`$r8$lambda$5ChHQIcF8TTWhjmgpR7bQQlU5uI`(`f$0`)
            5 -> `PrincipalKt$PlayerStreamApp$15$1`.`$r8$lambda$IUpN4LWCwZx_9WgGapT77Nose5o`(`f$0`)
            6 -> `PrincipalKt$PlayerStreamApp$8$1`.`$r8$lambda$4k_O98P9GySgBsAEdTKUrwjrI8k`(`f$0`)
            7 -> `PrincipalKt$PlayerStreamApp$8$1`.`$r8$lambda$41g5i2qXKS5zb96bGcGbBIsKhCg`(`f$0`)
            8 -> `PrincipalKt$PlayerStreamApp$8$1`.`$r8$lambda$4dERCwm_vm3g668ejWmW3qeBjUM`(`f$0`)
            9 -> `PrincipalKt$PlayerStreamApp$8$1`.`$r8$lambda$K0gkDhxWjNzkG6FkOuic_ZZkefo`(`f$0`)
            // Tags 10 to 15 go to AjustesCatalogosKt and tag 16 to AjustesEstrenosKt; tag 0 and
            // tags 17 onward go to AjustesKt.
            10 -> AjustesCatalogosKt.`$r8$lambda$MtVSryf_3gDMTJicpJJpEoBjY40`(`f$0`)
            11 -> AjustesCatalogosKt.`$r8$lambda$Wqra96nnGelUUrXkp49Yi9laIuE`(`f$0`)
            12 -> AjustesCatalogosKt.`$r8$lambda$k65A3eCw1__8SrjGJNwDbu5Z_6o`(`f$0`)
            13 -> AjustesCatalogosKt.`$r8$lambda$zWx2Eh_Sn_tjcMBcuUQZuswXrAM`(`f$0`)
            14 -> AjustesCatalogosKt.`$r8$lambda$L_s26BmZXZVA530WJnyjnSfHb0A`(`f$0`)
            15 -> AjustesCatalogosKt.`$r8$lambda$OskQM9KfNfCQJW6xCfvEz7fO7VY`(`f$0`)
            16 -> AjustesEstrenosKt.`$r8$lambda$MfFe90aCKUHrsFcScNXHqn_TvVY`(`f$0`)
            17 -> AjustesKt.`$r8$lambda$uQxXE_FADKn01Q1332BywDpNMIU`(`f$0`)
            18 -> AjustesKt.`$r8$lambda$WnsWKCRveq6yj8Zkx7K6HkXlLsE`(`f$0`)
            19 -> AjustesKt.`$r8$lambda$l7d2iMxYQoGbqGyg1qPWysxuXB8`(`f$0`)
            20 -> AjustesKt.`$r8$lambda$xfPzOb3bXny26fOXa4VPu6bIKOM`(`f$0`)
            21 -> AjustesKt.`$r8$lambda$ss3cQwVfNm5ifey_JzLO2faY2eI`(`f$0`)
            22 -> AjustesKt.`$r8$lambda$Atf1jrYDzTTTfAKRTaP96DknXic`(`f$0`)
            23 -> AjustesKt.`$r8$lambda$1L1wzOCPsWCn2BoDoIphMTXsHVk`(`f$0`)
            24 -> AjustesKt.`$r8$lambda$TXwi8K40FluicNfjuFyd8czUcjk`(`f$0`)
            25 -> AjustesKt.`$r8$lambda$r1K3_qmSZmaQ7Urdf7_heDKVOrs`(`f$0`)
            26 -> AjustesKt.`$r8$lambda$GH_1f9Xnxk8vH5sdkGSfJnvSaRQ`(`f$0`)
            27 -> AjustesKt.`$r8$lambda$w47BFF__T81MZRHJFHNSzDfav5M`(`f$0`)
            // Tag 28 is the last listed branch; the else below handles 29 and every other value.
            28 -> AjustesKt.`$r8$lambda$3HLXlPe97IOADGNd_ViPgP181AE`(`f$0`)
            else -> AjustesKt.`$r8$lambda$UG1Qs31AiTQifuHMJNHb79p_gZg`(`f$0`)
        }
    }
}
