/*
 * Wraps thirty argument-less callbacks, spread across many classes of this package, in one class.
 * The number given to the constructor decides which function invoke calls. No other values are
 * captured, so two instances built with the same number behave the same.
 */
package com.zaldetec.nativa.pantallas

class `VerKt$$ExternalSyntheticLambda3`(c: Int) : Function0<Any?> {
    /**
     * Only 0 to 28 have their own branch. Any other number, including 29 and negatives, falls to
     * the Troceador branch.
     */
    @JvmField val `$r8$classId`: Int = c

    override fun invoke(): Any? = when (`$r8$classId`) {
        0 -> VerKt.`$r8$lambda$PpLSzNXAPJb4_1fYewDsNfZ1lMQ`()
        1 -> `ComposableSingletons$AjustesTelegramKt`.`$r8$lambda$OKg4rV1_n_Qzzmi9R2wGoBhSSec`()
        2 -> DesdeMovilKt.`$r8$lambda$MsZgJqcU5ZiGH6gjdFECq3MXPpE`()
        3 -> EditorColeccionKt.`$r8$lambda$Sjo96_6A1JG1iu_8T9KPcR8XnqU`()
        4 -> EnTele.`$r8$lambda$z1qUKL_hV_HmUf4MtNwuYyfFBbU`()
        5 -> EnTeleAirPlay.`$r8$lambda$MxJwru9naci_rNQaTi180StFJE8`()
        // Cases 6 to 8, and likewise 10 to 13, call different functions of the same class, so
        // changing the numbering changes which callback a caller gets.
        6 -> EnTeleDlna.`$r8$lambda$xYwJyQeQLuP_31j5ySU0DCsEvO8`()
        7 -> EnTeleDlna.`$r8$lambda$4gQqln88nhmWkw23BBpIrEFVOVM`()
        8 -> EnTeleDlna.`$r8$lambda$2F6kk_oMXkZ6_I7BHp3KC7yYu_E`()
        9 -> EnTeleLigero.`$r8$lambda$jTwcf23dw1o6pXhZipYb69e83A8`()
        10 -> EnvioDlna.`$r8$lambda$KYEd__qvOVQNAsIuJ_6_bSOcvwA`()
        11 -> EnvioDlna.`$r8$lambda$NmsT9YfO18KOgPLoR4KBhfD2u98`()
        12 -> EnvioDlna.`$r8$lambda$lPS4f_GDXDhe0pep_pWcfSmBc7g`()
        13 -> EnvioDlna.`$r8$lambda$55bBhOygIrok40uok8Ik9GzOlSo`()
        14 -> Futuros.`$r8$lambda$mUMEuKJz0kDwPLU9Q6WTnCy6l0o`()
        15 -> InicioKt.`$r8$lambda$4j0_H6bzqy0uKht2ZeGrlNCv3oU`()
        16 -> InicioKt.`$r8$lambda$6uBOEVKeyMbJXImGYcMiuzUk95o`()
        17 -> InicioKt.`$r8$lambda$NoDN6JeCOJTD9Kcx4wiliOUbDaE`()
        18 -> PerfilesKt.`$r8$lambda$rwVItRDhoIXwRFCR3xnqYBVFx4g`()
        19 -> PerfilesKt.`$r8$lambda$4znlKNhNEBZgmrJNW9OLpiHKFW0`()
        20 -> PrincipalKt.`$r8$lambda$Gla4HoZdNIlcUmcL0m48p94MJM0`()
        21 -> PrincipalKt.`$r8$lambda$MD8DuvXtfaucBLBbIjMuuGlsRQA`()
        22 -> PrincipalKt.`$r8$lambda$wStJ9_cT5tDCLNty6RNw8zQCnN0`()
        23 -> PrincipalKt.`$r8$lambda$e3FQO8MyFtFh7Q3Kms0PqeYV5ZQ`()
        24 -> PrincipalKt.`$r8$lambda$iGs7aTIv794RncQCn7hMnBMJ_g0`()
        25 -> PrincipalKt.`$r8$lambda$HJg7CpQ0PBMepztxNsWKz1HIwvo`()
        26 -> PuenteCanal.`$r8$lambda$W7j6lIPDpN7CPjsXpU2Gdlgcnes`()
        27 -> SeccionesKt.`$r8$lambda$vv4lfySC1ZSFfSnVKUrBIHhFaRQ`()
        28 -> TrailerFondoKt.`$r8$lambda$IoPbC2YjmeQcrUmftlXYJNn0CUI`()
        else -> Troceador.`$r8$lambda$32ioRCk_v1SzySHmc8r9GkPEEWY`()
    }
}
