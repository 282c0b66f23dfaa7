/*
 * Holds a FiltrosExplorar, a String and an EstadoExplorar. When invoked with no arguments, it
 * passes them in that same order to one of three ExplorarKt functions picked by the stored
 * selector.
 */
package com.zaldetec.nativa.pantallas

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda21` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: FiltrosExplorar
    @JvmField val `f$1`: String
    @JvmField val `f$2`: EstadoExplorar

    constructor(filtrosExplorar: FiltrosExplorar, str: String, estadoExplorar: EstadoExplorar, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = filtrosExplorar
        this.`f$1` = str
        this.`f$2` = estadoExplorar
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            // Fields keep constructor order, so f$0, f$1 and f$2 line up with each target's first,
            // second and third argument. Any selector other than 0 or 1 runs the last function.
            0 -> ExplorarKt.`$r8$lambda$EBzhNaUpt25Xdf8t0k_XyYUdjfc`(this.`f$0`, this.`f$1`, this.`f$2`)
            1 -> ExplorarKt.`$r8$lambda$z0h7riZCAJ39XLxcr_7knScxOVc`(this.`f$0`, this.`f$1`, this.`f$2`)
            else -> ExplorarKt.`$r8$lambda$gCbhEoxCBK8I_eSg_a6WP_wyBIo`(this.`f$0`, this.`f$1`, this.`f$2`)
        }
    }
}
