/*
 * When classId is 0, both arguments are cast to Double for bancoAccion5; any other id goes to
 * archivosAccion.
 */
package com.zaldetec.nativa

class BancoLambda5(private val classId:Int):(Any?,Any?)->Any? {
        override fun invoke(p1: Any?, p2: Any?): Any? =when(classId) {
            0->bancoAccion5((p1 as Double),(p2 as Double))
            else->archivosAccion((p1 as Array<String>),(p2 as (Any?)->Any?))
        }
}
