/*
 * Captures two Strings and, when called with no arguments, passes them unchanged to one of four
 * AjustesKt bodies.
 */
package com.zaldetec.nativa.pantallas

// One class holds four captured lambdas; classId selects which body runs.
class AjustesLambda28 : () -> Any? {
    val classId: Int
    val first: String
    val second: String

    constructor(first: String, second: String, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * classId 0, 1 and 2 pick the first three bodies; any other value runs the fourth.
     */
    override fun invoke(): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_5nU_gquRBZe_HUkJN9lp10bIkII(first, second)
            1 -> AjustesKt.r8Lambda_xJ3oYVaVw4S2AwhfUXMgMViNWLU(first, second)
            2 -> AjustesKt.r8Lambda_AfB1fUxTSCkPC9Yw0emxsYDjt7I(first, second)
            else -> AjustesKt.r8Lambda_t_utiHu1vghA5MoVt0UH1tsT6ds(first, second)
        }
}
