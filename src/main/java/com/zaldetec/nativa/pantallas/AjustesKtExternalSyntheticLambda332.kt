/*
 * Holds either a Boolean toggle callback or a String rule-value callback in one Function1, reusing
 * owner, payload, second and handler for different types. The constructor fixes classId, and
 * invoke casts the fields and its argument to match it before calling onAjustesToggle or
 * ReglasPuente.onRuleValue.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.nav.Navegador

import java.io.Serializable

import kotlin.jvm.internal.Ref

/**
 * Either a toggle callback (classId 0) or a rule callback (classId 1);
 * the untyped fields hold different types depending on [classId].
 */
class AjustesKtExternalSyntheticLambda332 private constructor(
    val classId: Int,
    val owner: Any?,
    val payload: Serializable,
    val number: Int,
    val second: Any?,
    val handler: Any?
) : Function1<Any?, Any?> {

    /**
     * Toggle form, classId 0: list, s, i, s1 and navegador go to owner, payload, number, second
     * and handler.
     */
    constructor(
        list: List<*>,
        s: String,
        i: Int,
        s1: String,
        navegador: Navegador
    ) : this(0, list, s, i, s1, navegador)

    override fun invoke(o: Any?): Any? {
        when (classId) {
            0 -> {
                val list = owner as List<*>
                val s = payload as String
                val s1 = second as String
                val navegador = handler as Navegador
                // The argument must be a Boolean; a null or any other type makes the cast throw.
                val booleanValue = o as Boolean
                return onAjustesToggle(list, s, number, s1, navegador, booleanValue)
            }
            else -> {
                val ref = owner as Ref.BooleanRef
                val map = payload as HashMap<*, *>
                val function = second as Function2<*, *, *>
                val lambda = handler as AirPlayExternalSyntheticLambda5
                val s = o as String
                return ReglasPuente.onRuleValue(ref, number, map, function, lambda, s)
            }
        }
    }

    /**
     * Rule form, classId 1: the map goes into payload, which is typed Serializable, and the
     * function goes into second.
     */
    constructor(
        ref: Ref.BooleanRef,
        i: Int,
        map: HashMap<*, *>,
        function: Function2<*, *, *>,
        lambda: AirPlayExternalSyntheticLambda5
    ) : this(1, ref, map, i, function, lambda)
}
