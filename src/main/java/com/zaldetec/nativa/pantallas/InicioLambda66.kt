/*
 * Holds a target and a Long value; invoking it casts the target to the type the classId branch
 * expects and passes both on.
 */
package com.zaldetec.nativa.pantallas

import kotlin.jvm.internal.Ref

class InicioLambda66(val target: Any?, val value: Long, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> inicioArrayTimeAction(target as IntArray, value)
            1 -> EnTeleBasica.refTimeAction(target as Ref.ObjectRef<*>, value)
            else -> EnTeleBasicaControl.controlTimeAction(target as EnTeleBasicaControl, value)
        }
    }
}
