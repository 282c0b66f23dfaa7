/*
 * Two-argument counterpart of LambdaFunction1: ids 0 to 3 cast both arguments to String before
 * calling their helper, and every other id passes both uncast to one Sincro helper.
 */
package com.zaldetec.nativa.datos

/**
 * Lambdas de dos argumentos sin captura; classId elige cuál se ejecuta.
 */
class LambdaFunction2(val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            0 -> Cuenta.lambdasBhTYRwHzPOhb5WNxiZNhZHFtxg(p1 as String, p2 as String)
            1 -> Sincro.lambdak_ctwAunylEcVfznAL4VLrRjEx0(p1 as String, p2 as String)
            2 -> Sincro.lambda_AuNlfObSVZ2bHZDyL_Erwhl42I(p1 as String, p2 as String)
            3 -> Sincro.lambdaSMttjHTAee47YkGsA6kjQ_s_ads(p1 as String, p2 as String)
            else -> Sincro.lambdax9wGoG1apr5k3ubsIdmaVF1ksio(p1, p2)
        }
    }
}
