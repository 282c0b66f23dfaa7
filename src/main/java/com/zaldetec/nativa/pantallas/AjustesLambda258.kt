/*
 * Packs three untyped captured values and two Ints into a two-argument function that serves five
 * bodies. Four of them are composables taking a Composer and an Int, and one is a pointer handler
 * taking a PointerInputChange and a Float. Construction sets classId and the slots, and invoke
 * casts the slots back according to classId before forwarding.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

// One class holds five captured lambdas; classId selects which body runs.
class AjustesLambda258 : (Any?, Any?) -> Any? {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val numberA: Int
    /**
     * numberA and numberB reach every body unchanged, right after the three object slots, except
     * in body 1, where they follow the scope.
     */
    val numberB: Int

    private constructor(classId: Int, first: Any?, second: Any?, third: Any?, numberA: Int, numberB: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.numberA = numberA
        this.numberB = numberB
    }

    /**
     * Builds the pointer variant: scope goes to first, state to second and otherState to third,
     * with classId 1.
     */
    constructor(scope: PointerInputScope, numberA: Int, numberB: Int, state: State<*>, otherState: State<*>) : this(1, scope, state, otherState, numberA, numberB)

    /**
     * Serves the composable bodies: text goes to first, value to second and function to third;
     * classId should not be 1, since body 1 casts first to PointerInputScope.
     */
    constructor(text: String, value: Any?, function: Function<*>, numberA: Int, numberB: Int, classId: Int) : this(classId, text, value, function, numberA, numberB)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_Y1Wtc_QwM9r6snmRpw_bYXndT1A(
                first as String,
                second as String,
                third as Function3<*, *, *, *>,
                numberA,
                numberB,
                p1 as Composer,
                p2 as Int
            )
            // Here p1 and p2 are a PointerInputChange and a Float, not a Composer and an Int, so
            // this instance only fits where a callback with those arguments is expected.
            1 -> AjustesKtDeslizador1_3_1.r8Lambda_trradZJlnC2s9zKnuwoTd5G_3W0(
                first as PointerInputScope,
                numberA,
                numberB,
                second as State<*>,
                third as State<*>,
                p1 as PointerInputChange,
                p2 as Float
            )
            // Differs from body 0 in taking an ImageVector as second and a two-argument function
            // as third.
            2 -> AjustesKt.r8Lambda_GFTlbF34MSiCjE_xfXv_ULeSYdg(
                first as String,
                second as ImageVector,
                third as Function2<*, *, *>,
                numberA,
                numberB,
                p1 as Composer,
                p2 as Int
            )
            // Body 3 and the default both take a String and a Modifier; third is a Function3 for
            // classId 3 and a Function2 for any other unmatched id.
            3 -> EstrenosKt.r8Lambda_IA4o2IXdtinrTUzDQHSDyr4kG6Y(
                first as String,
                second as Modifier,
                third as Function3<*, *, *, *>,
                numberA,
                numberB,
                p1 as Composer,
                p2 as Int
            )
            else -> ExplorarKt.r8Lambda_sSs7gnH6i3WgjQdxtlMRvF_lw7A(
                first as String,
                second as Modifier,
                third as Function2<*, *, *>,
                numberA,
                numberB,
                p1 as Composer,
                p2 as Int
            )
        }
}
