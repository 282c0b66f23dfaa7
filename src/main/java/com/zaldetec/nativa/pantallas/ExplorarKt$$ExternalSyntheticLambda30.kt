/*
 * Packs a Boolean, a FiltrosExplorar, an Int and one more value into a no-argument callback that
 * calls one of two ExplorarKt functions. Which constructor ran decides both the selector and the
 * type held in f$3.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda30` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Boolean
    @JvmField val `f$1`: FiltrosExplorar
    @JvmField val `f$2`: Int
    @JvmField val `f$3`: Any?

    constructor(z: Boolean, filtrosExplorar: FiltrosExplorar, i: Int, estadoExplorar: EstadoExplorar) {
        this.`$r8$classId` = 0
        this.`f$0` = z
        this.`f$1` = filtrosExplorar
        this.`f$2` = i
        this.`f$3` = estadoExplorar
    }

    /**
     * Sets selector 1 and stores the Function1 in f$3. That branch passes it second, ahead of the
     * filters, unlike the other branch.
     */
    constructor(z: Boolean, function1: Function1<*, *>, filtrosExplorar: FiltrosExplorar, i: Int) {
        this.`$r8$classId` = 1
        this.`f$0` = z
        this.`f$3` = function1
        this.`f$1` = filtrosExplorar
        this.`f$2` = i
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            0 -> ExplorarKt.`$r8$lambda$E3q1gnmFpVvxV2o84B8_qb2tt8A`(this.`f$0`, this.`f$1`, this.`f$2`, this.`f$3` as EstadoExplorar?)
            else -> ExplorarKt.`$r8$lambda$wOi9ksXUEpxtgV4XZe3q_8byBjU`(this.`f$0`, this.`f$3` as Function1<*, *>?, this.`f$1`, this.`f$2`)
        }
    }
}
