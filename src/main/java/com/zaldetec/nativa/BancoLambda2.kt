/*
 * A Composer function that passes its three captured values and both arguments to bancoAccion3
 * when classId is 0, else to bancoAccion4.
 */
package com.zaldetec.nativa

import androidx.compose.runtime.Composer

class BancoLambda2(private val f0:Map<*,*>,private val f1:()->Any?,private val f2:Int,private val classId:Int):(Composer,Int)->Any? {
        override fun invoke(p1: Composer, p2: Int): Any? =when(classId) {
            0->bancoAccion3(f0,f1,f2,p1,p2)
            else->bancoAccion4(f0,f1,f2,p1,p2)
        }
}
