/*
 * Wraps a single EstadoExplorar in a no-argument callback that passes it to one of four ExplorarKt
 * functions, chosen by the selector given at construction.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda5` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: EstadoExplorar

    constructor(estadoExplorar: EstadoExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = estadoExplorar
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Matches 0, 1 and 2 exactly, and 3 or any other value, negatives included, goes to
            // the last function.
            0 -> ExplorarKt.`$r8$lambda$XNsaiezAmdvoNvBye8saXN08O8M`(this.`f$0`)
            1 -> ExplorarKt.`$r8$lambda$v_67eUNk80C1uiZcpibbz7tB8t8`(this.`f$0`)
            2 -> ExplorarKt.`$r8$lambda$F9hb9X_a4Mgh_UYG74iZMHJ2w3k`(this.`f$0`)
            else -> ExplorarKt.`$r8$lambda$zDJqkBsgABqqiMGQKNtNdnNR3ak`(this.`f$0`)
        }
    }
}
