/*
 * Forwards a Composer and an Int, with a captured Int and App, to one of thirty functions spread
 * over several screen files, selected by the id set in the constructor. Every branch passes the
 * captured Int first and the App second, whatever order the constructors take them in. The casts
 * run before the branch is chosen, so a wrong argument type fails the same way for every id.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App

class `InicioKt$$ExternalSyntheticLambda42` : Function2<Any?, Any?, Any?> {
    /**
     * Ids 0 to 28 name one target each; any other value reaches the final InicioKt function.
     */
    @JvmField
    val `$r8$classId`: Int

    /**
     * The captured Int, sent as the first argument in every branch.
     */
    @JvmField
    val `f$1`: Int

    @JvmField
    val `f$0`: App

    /**
     * Fixes the id at 13. An instance built as (7, app) always forwards (7, app, composer, int) to
     * the AjustesKt function of branch 13.
     */
    constructor(i: Int, app: App) {
        `$r8$classId` = 13
        `f$1` = i
        `f$0` = app
    }

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = `$r8$classId`
        val composer = o as Composer
        val intValue = o1 as Int
        // For instance, one built by the other constructor as (app, 3, 24) runs branch 24 and
        // calls an InicioKt function with (3, app, composer, int). One built with id 35 falls
        // through to the else branch.
        return when (i) {
            0 -> InicioKt.`$r8$lambda$CEqP9w4OFPjJWVck_bRbInEQItU`(`f$1`, `f$0`, composer, intValue)
            1 -> AjustesCatalogosKt.`$r8$lambda$p7bIl37HyRCFvIoJXzr8Xo3DTnY`(`f$1`, `f$0`, composer, intValue)
            2 -> AjustesCatalogosKt.`$r8$lambda$JhRJ7m5sT2B_vmzW0hHEqiO_k3s`(`f$1`, `f$0`, composer, intValue)
            3 -> AjustesKt.`$r8$lambda$30WgGjbY_OLa09YDgVBYldd6eGY`(`f$1`, `f$0`, composer, intValue)
            4 -> AjustesKt.`$r8$lambda$f72wAeqhOmZABOaV_av86wcImtE`(`f$1`, `f$0`, composer, intValue)
            5 -> AjustesKt.`$r8$lambda$_gbmkdic4U_mo7quD_OUe5dwKGs`(`f$1`, `f$0`, composer, intValue)
            6 -> AjustesKt.`$r8$lambda$mIgCHbLZvrol_JXE8wIIEt2h6_A`(`f$1`, `f$0`, composer, intValue)
            7 -> AjustesKt.`$r8$lambda$xdRu6MIP41mS9_sFNRDKwNCHrd8`(`f$1`, `f$0`, composer, intValue)
            8 -> AjustesKt.`$r8$lambda$vypNGhyQ0UNuqnNRQHef1Z35Dyg`(`f$1`, `f$0`, composer, intValue)
            9 -> AjustesKt.`$r8$lambda$JfMiF6c8hbomTNwx5IYcLPKPNpM`(`f$1`, `f$0`, composer, intValue)
            10 -> AjustesKt.`$r8$lambda$fA1QhWj45dZo1PBi_5u6_sd4Puk`(`f$1`, `f$0`, composer, intValue)
            11 -> AjustesKt.`$r8$lambda$gK7335z4fhqRAbDyVFRMPDcsjj0`(`f$1`, `f$0`, composer, intValue)
            12 -> AjustesKt.`$r8$lambda$pTPLWq3HvDfdeMiaqGPK_n5WaxI`(`f$1`, `f$0`, composer, intValue)
            13 -> AjustesKt.`$r8$lambda$eTMfhTPrt3SN5rYFCpx185gYSeg`(`f$1`, `f$0`, composer, intValue)
            14 -> AjustesLocalKt.`$r8$lambda$8dzYdgmLBWD2OT3kfUP1B5qdtYk`(`f$1`, `f$0`, composer, intValue)
            15 -> AjustesLocalKt.`$r8$lambda$6oE8ytnLe_H3A5RsG6lpnmyFvj4`(`f$1`, `f$0`, composer, intValue)
            16 -> BienvenidaKt.`$r8$lambda$XtoScUDlIBBMjZ6YpeRJ_Uepd9I`(`f$1`, `f$0`, composer, intValue)
            17 -> BuscarBibliotecaKt.`$r8$lambda$tYuMRjCGArrk71AlqwB02LpqIqI`(`f$1`, `f$0`, composer, intValue)
            18 -> BuscarBibliotecaKt.`$r8$lambda$TQPDAnnJ942TSS_X_IEtBwwdWE4`(`f$1`, `f$0`, composer, intValue)
            19 -> ColeccionesKt.`$r8$lambda$UlXEMTRfAH34PHvD7YcwyU33Rus`(`f$1`, `f$0`, composer, intValue)
            20 -> DesdeMovilKt.`$r8$lambda$A3KHEmHMZ_RzXUvxJnUT1VOWnPE`(`f$1`, `f$0`, composer, intValue)
            21 -> EstrenosKt.`$r8$lambda$hxkEYn47JjohgGqW7pztFglpJQ4`(`f$1`, `f$0`, composer, intValue)
            22 -> EstrenosKt.`$r8$lambda$QngY0dG5Hgxhazz7L_rnDdJjMTo`(`f$1`, `f$0`, composer, intValue)
            23 -> ExplorarKt.`$r8$lambda$p7HptjMw0kViWQ18E4h1pZiz9MQ`(`f$1`, `f$0`, composer, intValue)
            24 -> InicioKt.`$r8$lambda$Yeel7NzlNk31fWquiGwPUqxvuHM`(`f$1`, `f$0`, composer, intValue)
            25 -> InicioKt.`$r8$lambda$OmbBbAUlsCDBF0fUH6PVgOBVKRE`(`f$1`, `f$0`, composer, intValue)
            26 -> InicioKt.`$r8$lambda$FTyAsmQkuh9LHuCRCAy4OUxYcFE`(`f$1`, `f$0`, composer, intValue)
            27 -> InicioKt.`$r8$lambda$abNeNj1qGaVTYuJwI4S_Zn3bUT4`(`f$1`, `f$0`, composer, intValue)
            28 -> InicioKt.`$r8$lambda$TAcB8X76hEA_ozrW5TdTFskaJ1o`(`f$1`, `f$0`, composer, intValue)
            else -> InicioKt.`$r8$lambda$YUKUyXvyc6YrWHy_pyHioQXl9E0`(`f$1`, `f$0`, composer, intValue)
        }
    }

    /**
     * Takes the App first, the captured Int second and the id last. Swapping i and i1 at a call
     * site still compiles, but it calls a different target with a different Int.
     */
    constructor(app: App, i: Int, i1: Int) {
        `$r8$classId` = i1
        `f$0` = app
        `f$1` = i
    }
}
