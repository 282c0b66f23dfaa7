/*
 * No-argument function object that, according to classId, hands its stored value to one helper and
 * returns that helper's result.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.addons.app.AbiertoDeAddon

internal class AddonsLambda9 (val classId:Int,@JvmField val  valor:Any?) : Function0<Any?> {
    override fun invoke(): Any {
        // Codes 0 to 3 are explicit; any other code casts valor to LinkedHashMap and throws
        // ClassCastException if it isn't one.
        return when(classId) {
            0 -> Addons.r8lambdaNcuOdZlj_3p4rH5nahg7y3ZXjcw(valor as ArrayList<*>)
            1 -> EnlacesDatosDeMontadoD11.r8lambdal3s0p6LuSPxjko866126B7WImfA(valor as AbiertoDeAddon)
            2 -> Addons.r8lambdajtSS5_OkgliExVdBsnFZL8ziPEA(valor as Map<*,*>)
            3 -> Disponibles.r8lambdaECc5A4vQDKUrfDNOV_Rfsj2BNkE(valor as HashMap<*,*>)
            else -> Disponibles.r8lambdap_Q__ZFYiAtot24PAHPP8lhTWco(valor as LinkedHashMap<*,*>)
        }
    }
}
