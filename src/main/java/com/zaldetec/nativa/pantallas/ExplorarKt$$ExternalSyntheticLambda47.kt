/*
 * Keeps a FiltrosExplorar and an EstadoExplorar and, when invoked with no arguments, calls one of
 * two ExplorarKt functions with them.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda47` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: FiltrosExplorar
    @JvmField val `f$1`: EstadoExplorar

    constructor(filtrosExplorar: FiltrosExplorar, estadoExplorar: EstadoExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = filtrosExplorar
        this.`f$1` = estadoExplorar
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Both branches pass f$1, the state, before f$0, the filters, which reverses
            // constructor order. Any selector but 0 runs the second function.
            0 -> ExplorarKt.`$r8$lambda$jwDX3GjkiyCGVxI12u5DdeX8Rro`(this.`f$1`, this.`f$0`)
            else -> ExplorarKt.`$r8$lambda$vdBcDLustNgvpcyBKO5np__E5fE`(this.`f$1`, this.`f$0`)
        }
    }
}
