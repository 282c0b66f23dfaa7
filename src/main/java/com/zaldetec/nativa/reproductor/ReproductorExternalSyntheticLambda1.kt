/*
 * Binds one Reproductor and a classId into a no-argument function whose invoke calls one of eight
 * static helpers, chosen by classId, and returns that helper's result. One class thus serves
 * several callbacks, each fixed at construction by its classId.
 */
package com.zaldetec.nativa.reproductor

class ReproductorExternalSyntheticLambda1(val reproductor: Reproductor, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        // Any classId outside 0 to 6, including negative values, falls through to the last helper.
        return when (classId) {
            0 -> Reproductor.`$r8$lambda$J0F105gNFV0ED941iBNhzmWK_bw`(reproductor)
            1 -> PantallaReproductorKt.`$r8$lambda$hSv6nk_pEvLbbrbInzOE33pgtOA`(reproductor)
            2 -> PantallaReproductorKt.`$r8$lambda$a2tFlVWHwMLKf4cMj9aiNh50oms`(reproductor)
            3 -> Reproductor.`$r8$lambda$_TWi41HYjx1bEtbssCRlepsljTI`(reproductor)
            4 -> Reproductor.`$r8$lambda$Um1WZIkyduXBMRaTTTVbRszCLTE`(reproductor)
            5 -> Reproductor.`$r8$lambda$pokiYHKmwML4uNgDB_SD4v13c_I`(reproductor)
            6 -> `Reproductor$fabrica$1`.`$r8$lambda$v4Es0CJSKFaAdxCe6einDBG7a_0`(reproductor)
            else -> `Reproductor$fabrica$1`.`$r8$lambda$D2pa3aqy_A06eNb_GmkkqtbPTBY`(reproductor)
        }
    }
}
