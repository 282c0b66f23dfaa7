/*
 * Holds a single App and, when called with no arguments, passes it to one of thirty targets chosen
 * by the id. The targets span several screens, so the id alone decides what a call does. The App
 * is passed even when it is null.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class `EnTele$$ExternalSyntheticLambda4` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: App?

    constructor(i: Int, app: App?) {
        // Any id from 0 to 28 selects its own branch, and all other values take the last
        // PerfilesKt branch.
        this.`$r8$classId` = i
        this.`f$0` = app
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Ids 0, 7, 8 and 9 reach EnTele, so EnTele's callbacks are not grouped in one range.
            0 -> EnTele.`$r8$lambda$IwMT6BWajtLyzPC7StlOe5hnYE8`(this.`f$0`)
            1 -> DesdeMovil.`$r8$lambda$d_gZt0IdkoSZRvKMf9bZIIhBitE`(this.`f$0`)
            2 -> DesdeMovilKt.`$r8$lambda$EojFR_OeJ4um5_3b9nwHB0k52Mk`(this.`f$0`)
            3 -> EditorAvatarKt.`$r8$lambda$BHtKw7SJck0U_49YfUmmUSgTZyk`(this.`f$0`)
            4 -> EditorColeccionKt.`$r8$lambda$kEXrO3_nTpQgPlazW147WchWMag`(this.`f$0`)
            5 -> EditorColeccionKt.`$r8$lambda$Q7YvFMdI8szeY_jSWIDpI3lOJqo`(this.`f$0`)
            6 -> EditorColeccionKt.`$r8$lambda$NHBtJ76QifkU_6FB7RXuNOanT7c`(this.`f$0`)
            7 -> EnTele.`$r8$lambda$EPTMy3HtJ0gRF1hiVdDIToA5Dn0`(this.`f$0`)
            8 -> EnTele.`$r8$lambda$2eMqsBgiPfVj6fZU34XOBqg8BNI`(this.`f$0`)
            9 -> EnTele.`$r8$lambda$2ihh3Z1GuclZNOvUvRDIKq20Ya8`(this.`f$0`)
            10 -> EnTeleBasica.`$r8$lambda$Kb_VMM8RZF5cAgqtwuFwj04jlCc`(this.`f$0`)
            11 -> `EnTeleBasica$control$1`.`$r8$lambda$2RKi922bk_oNDThuVeFEXy_u_Rw`(this.`f$0`)
            12 -> EnvioDlna.`$r8$lambda$ACZx9yZS_pk8p3DX8rx98dhYCJE`(this.`f$0`)
            13 -> EstrenosKt.`$r8$lambda$2rVX636Y10oQ1JbIwrrnEr6XKoE`(this.`f$0`)
            14 -> EstrenosKt.`$r8$lambda$pR0IvGQbk22eUjArfn7CEg6_vCo`(this.`f$0`)
            15 -> EstrenosKt.`$r8$lambda$JcUiqpmvL12kOD3IalhB4VIcTr0`(this.`f$0`)
            16 -> EstrenosKt.`$r8$lambda$sN8UqvHx11gmmSen9UOyMop1_VA`(this.`f$0`)
            17 -> EstrenosKt.`$r8$lambda$rj8B_6kaPJluPGCSCzmNDdB_ekU`(this.`f$0`)
            18 -> EstrenosKt.`$r8$lambda$6w02j2dT_A5ega2Z9zrJxQj3ILI`(this.`f$0`)
            19 -> EstrenosKt.`$r8$lambda$u_yAwcTd3wUWvPqVzmlAppz8DCE`(this.`f$0`)
            20 -> InicioKt.`$r8$lambda$KbSS9F2YoM2AkpR37xfIhjK7jpo`(this.`f$0`)
            21 -> InicioKt.`$r8$lambda$VMnp8Z_UXKob8hNKSlNtI9m9bDM`(this.`f$0`)
            22 -> InicioKt.`$r8$lambda$DPXcwoXchJjqS3h114_pmXmKfkM`(this.`f$0`)
            23 -> PerfilesKt.`$r8$lambda$KPsCIi1rFel7RnQM_yhyTDpazFI`(this.`f$0`)
            24 -> PerfilesKt.`$r8$lambda$HY0tUZ8ln3KZT3I9ajNvtvYuBms`(this.`f$0`)
            25 -> PerfilesKt.`$r8$lambda$m9Dih7oohp6aiSpmQveY1_Cdwq0`(this.`f$0`)
            26 -> PerfilesKt.`$r8$lambda$O7FQWfrwoFnnZX0iNsj1YJalQQ0`(this.`f$0`)
            27 -> PerfilesKt.`$r8$lambda$LEkif96uOazC37xMMuB2KoO61Uo`(this.`f$0`)
            // Id 28 and every id above it reach a PerfilesKt function, but 28 has its own, and 29
            // or any other value takes the else branch.
            28 -> PerfilesKt.`$r8$lambda$d9_JvKriDZ7zk67Hp3azgw2G1Mo`(this.`f$0`)
            else -> PerfilesKt.`$r8$lambda$rBQ_rChKp4tDHlfnKiV819oAwPY`(this.`f$0`)
        }
    }
}
