/*
 * Turns two captured objects and a flag into a two-argument composable lambda that takes a
 * Composer and an Int. The secondary constructor always fixes classId 1, and other ids come only
 * from the primary constructor.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.ui.App

// One class holds three captured lambdas; classId selects which body runs.
class AjustesLambda253 : (Any?, Any?) -> Any? {
    val classId: Int
    val first: Any?
    val second: Any?
    val flag: Boolean

    /**
     * first and second are stored untyped: classId 0 needs an AddonPuesto and an App, 1 needs a
     * String and a Function2, and any other value needs a Function1 and a FiltrosExplorar.
     */
    constructor(first: Any?, flag: Boolean, second: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.flag = flag
    }

    /**
     * Swaps its arguments so text lands in first and function in second, which matches the casts
     * of body 1.
     */
    constructor(function: Function2<*, *, *>, flag: Boolean, text: String) : this(text, flag, function, 1)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_SLZsWn5XwDOebqT4_RVkUdT4ulM(
                first as AddonPuesto,
                second as App,
                flag,
                p1 as Composer,
                p2 as Int
            )
            1 -> AjustesCatalogosKt.r8Lambda_Do6VbfMN1CsupzpbD1i_Co8Axqk(
                flag,
                first as String,
                second as Function2<*, *, *>,
                p1 as Composer,
                p2 as Int
            )
            else -> ExplorarKt.r8Lambda_D1GOXPEvcE5ZYGacT1vYRUaryOA(
                first as Function1<*, *>,
                second as FiltrosExplorar,
                flag,
                p1 as Composer,
                p2 as Int
            )
        }
}
