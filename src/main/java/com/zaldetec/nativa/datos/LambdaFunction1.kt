/*
 * Routes one-argument calls to helpers on several types by a fixed integer: invoke casts p1 to the
 * type that helper takes and returns its result unchanged. An argument of the wrong type makes the
 * cast throw rather than return null.
 */
package com.zaldetec.nativa.datos

import org.json.JSONObject

/**
 * Lambdas de un argumento sin captura; classId elige cuál se ejecuta.
 */
class LambdaFunction1(val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Ids 0 to 20 each pick one helper; any other id, negatives included, falls through to
        // TresBandas, the only branch that passes p1 uncast.
        return when (classId) {
            0 -> Cuenta.lambdaU461EzxSxbkoTFk2kyBCrdCzxZ0(p1 as String)
            1 -> Cuenta.lambdaunRTMQZoWU2WAEETAw0O9v_xLT0(p1 as JSONObject)
            // Only the entry type is checked here; generic arguments are erased, so a wrong key
            // type fails later, inside the helper.
            2 -> IntroDb.lambdawGy6H_XPds3ULvjGz83G4CfUMs4(p1 as MutableMap.MutableEntry<String, *>)
            3 -> Lapidas.lambdahiQ4tW6gH0GD1R71c4wcAHK9BwM(p1 as String)
            4 -> Lapidas.lambdaLchKqeQe0aYScMoVdSg3D6U_hCc(p1 as String)
            5 -> Lapidas.lambda_Ttk3mRf__0_KYE1IzgfFhDGllQ(p1 as String)
            6 -> ListasSeg.lambda6V6LyGUdPRTgHoS9RaUQCr_YlpI(p1 as ListasSeg.Lista)
            7 -> Parental.lambdanQYrkltZYAlNvcxF9_wvo_UykWk(p1 as String)
            8 -> Parental.lambdavVO_Kub_7pM_T_YWnbp1dOU0C0Y(p1 as String)
            9 -> Perfil.lambdasBoVAr23yK4rGVuM9JuB0G61cIc(p1 as String)
            10 -> Planificador.lambda4bwfMXe8vkNcdfq6uQeqTZDYkh8(p1 as String)
            11 -> Planificador.lambdaEXD59NLvl9_JUifcL0b28dY_qEo(p1 as String)
            12 -> ReglaLigero.lambda9IPhV7lIOMRgpHJVj88KfnEdTrE(p1 as MatchResult)
            // Ids 13 to 16 share one argument shape, so swapping their numbers would still cast
            // cleanly but run a different helper.
            13 -> ReglasPlan.lambdaFld3BkHJ_5VWE59v6j_8hX9D_9A(p1 as Pair<Int, LongRange>)
            14 -> ReglasPlan.lambdavHa5tQsLCbf96NQcl2vdALJ8Wm4(p1 as Pair<Int, LongRange>)
            15 -> ReglasPlan.lambdalabdaKRL6GLPPNoMwqpBSKJOUas(p1 as Pair<Int, LongRange>)
            16 -> ReglasPlan.lambdacNZ8KX8nAuksecIlWOreBDXY3gg(p1 as Pair<Int, LongRange>)
            17 -> Sincro.lambdaMpNzYwqlDcWirRNF9Feu41dJpbo(p1 as JSONObject)
            18 -> Sincro.lambdaWPtIPIuGdZdEGU_0S3Yu6Hjd_TI(p1 as String)
            19 -> Sincro.lambda3JnFh31iL6_AArSYLw6Wu9NVHIg(p1 as String)
            // p1 must be a boxed Byte; an Int fails the cast.
            20 -> TeleCifrada.lambda9MoHlX5bZczTWd7LYOiumyuDLyI(p1 as Byte)
            else -> TresBandas.lambdaDlL0w7_B5ZO1cs5Y_7I0uaJuXs0(p1)
        }
    }
}
