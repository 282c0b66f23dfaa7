/*
 * When classId is 0, this runs bancoAccion6; every other id runs mainActivityAccion.
 */
package com.zaldetec.nativa

class BancoLambda6(private val classId:Int):()->Any? {
        override fun invoke(): Any? =when(classId) {
            0->bancoAccion6()
            else->mainActivityAccion()
        }
}
