/*
 * Single-argument function object that dispatches on classId, casting both the stored value and
 * the argument to the types the chosen helper expects.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.datos.Sabidos
import com.zaldetec.nativa.telegram.Bots
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

internal class AddonsLambda5 (val classId:Int,@JvmField val  valor:Any?) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        // Codes 0 to 4 each name one helper, and every other code, negatives included, reaches the
        // Servidor branch.
        return when(classId) {
            0 -> Addons.r8lambdaifR1ePaf_ZBvIw92q21wX3_7tcc(valor as List<*>,p1 as IndexedValue<*>)
            1 -> EnlacesPedir101.r8lambdaaOMMLwTtKrXt4rHBjNYB7tPyVOE(valor as CoroutineScope,p1 as Enlace)
            // For example, classId 2 needs valor to be a Bots.FiltroBot and the argument to be a
            // String.
            2 -> Dedicados.r8lambda9TBXzsD4bxKno5jBIt4GeKX4hfI(valor as Bots.FiltroBot,p1 as String)
            3 -> Enlaces.r8lambda2JCxrLyB4jNYfC2P6yYPHZWGShM(valor as LinkedHashMap<*,*>,p1 as ReglasReseteo.Marcado)
            4 -> Enlaces.r8lambdada3CKprnvqICdlAMZXQlmvNc_Lc(valor as Sabidos,p1 as String)
            else ->
            {
                Servidor.r8lambdahM51fZ8LnRf3JXS3qu29nAvEDeE(valor as JSONArray,p1 as Int)
            }
        }
    }
}
