/*
 * Chooses between an InicioKt function and an AjustesKt function using the last constructor
 * argument. Each is passed the captured String, Function0 and Int along with the Composer and Int
 * from invoke.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer

class `InicioKt$$ExternalSyntheticLambda31`(str: String, function0: Function0<*>, i: Int, i2: Int) :
    Function2<Any?, Any?, Any?> {
    @JvmField
    val `$r8$classId`: Int = i2

    @JvmField
    val `f$0`: String = str

    @JvmField
    val `f$1`: Function0<*> = function0

    /**
     * Holds the third constructor argument, not the id. For an instance built as (s, f, 5, 1),
     * this is 5 and the AjustesKt target runs.
     */
    @JvmField
    val `f$2`: Int = i

    override fun invoke(o: Any?, o1: Any?): Any? {
        val i = `$r8$classId`
        val composer = o as Composer
        val intValue = o1 as Int
        return when (i) {
            0 -> InicioKt.`$r8$lambda$dlsOO2LjaxXkiAYWARsWdpPzq9I`(`f$0`, `f$1`, `f$2`, composer, intValue)
            else -> AjustesKt.`$r8$lambda$vcLwcoaNBN7LA4XuVU__BC9hc1M`(`f$0`, `f$1`, `f$2`, composer, intValue)
        }
    }
}
