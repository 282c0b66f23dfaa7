/*
 * Turns a FiltrosExplorar, a List and an EstadoExplorar into a one-argument callback. It passes
 * them, plus its argument cast to Int, to one of two ExplorarKt functions.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda31` : Function1<Any?, Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: FiltrosExplorar
    @JvmField val `f$1`: List<*>
    @JvmField val `f$2`: EstadoExplorar

    constructor(filtrosExplorar: FiltrosExplorar, list: List<*>, estadoExplorar: EstadoExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = filtrosExplorar
        this.`f$1` = list
        this.`f$2` = estadoExplorar
    }

    override fun invoke(obj: Any?): Any? {
        return when (this.`$r8$classId`) {
            // Selector 0 picks the first function, and any other value picks the second. A null
            // argument makes the Int cast throw.
            0 -> ExplorarKt.`$r8$lambda$4wehtcJuUuip4NilFbpJPd5RIxk`(this.`f$0`, this.`f$1`, this.`f$2`, obj as Int)
            else -> ExplorarKt.`$r8$lambda$iZWse9x7siX7NCyu3CQFpVRoBZM`(this.`f$0`, this.`f$1`, this.`f$2`, obj as Int)
        }
    }
}
