/*
 * A one-argument function object that switches on classId: 0 and 1 hand the captured MotorNativo
 * to bancoAccion0 or bancoAccion1, and any other id sends a MutableState to bancoAccion2;
 * mismatched types throw ClassCastException.
 */
package com.zaldetec.nativa

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.motor.MotorNativo
import com.zaldetec.nativa.reproductor.Reproductor

class BancoLambda1(private val classId:Int,private val f0:Any):(Any?)->Any? {
        override fun invoke(p1: Any?): Any? =when(classId) {
            0->bancoAccion0((f0 as MotorNativo),(p1 as DisposableEffectScope))
            1->bancoAccion1((f0 as MotorNativo),(p1 as Double))
            else->bancoAccion2((f0 as MutableState<*>),(p1 as Reproductor))
        }
}
