/*
 * Wraps a Cabecera and an Obra into a no-argument callback. Its invoke forwards both values to one
 * of four functions spread over ExplorarKt, ColeccionesKt and SeccionesKt, chosen by the stored
 * selector.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra

/** Lambda class shared by several lambdas; `$r8$classId` selects the body that runs. */
class `ExplorarKt$$ExternalSyntheticLambda13` : Function0<Any?> {
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: Cabecera
    @JvmField val `f$1`: Obra

    constructor(cabecera: Cabecera, obra: Obra, i: Int) {
        this.`$r8$classId` = i
        this.`f$0` = cabecera
        this.`f$1` = obra
    }

    override fun invoke(): Any? {
        return when (this.`$r8$classId`) {
            0 -> ExplorarKt.`$r8$lambda$VFFGa0MW8xH0G3QSRya8qjBzRzM`(this.`f$0`, this.`f$1`)
            // Selectors 1 to 3 reach functions outside ExplorarKt. Any value other than 0, 1 or 2
            // lands on the SeccionesKt else branch.
            1 -> ColeccionesKt.`$r8$lambda$7_L60fBu1NN4yAY4Zoe4RrjUzsg`(this.`f$0`, this.`f$1`)
            2 -> SeccionesKt.`$r8$lambda$Iq8JHVXm15I044Ty6VwAcyFG6Tc`(this.`f$0`, this.`f$1`)
            else -> SeccionesKt.`$r8$lambda$D6aEcsxuJF9xT7cm4gWE9a4ryRc`(this.`f$0`, this.`f$1`)
        }
    }
}
