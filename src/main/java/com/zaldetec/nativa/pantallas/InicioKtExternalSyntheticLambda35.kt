/*
 * Makes a no-argument call, with the captured MutableIntState, into one of five screen files
 * chosen by id. Every id other than 0 to 3 goes to the PersonaKt target.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState

class `InicioKt$$ExternalSyntheticLambda35`(mutableIntState: MutableIntState, i: Int) : Function0<Any?> {
    @JvmField
    val `$r8$classId`: Int = i

    @JvmField
    val `f$0`: MutableIntState = mutableIntState

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> InicioKt.`$r8$lambda$Yps_ZU7T9nN4cc4WPVPnLlKh0Tk`(`f$0`)
            1 -> AjustesSeguimientoKt.`$r8$lambda$pCNEKZELX3geKlU0wVKnS_633zM`(`f$0`)
            2 -> BuscarBibliotecaKt.`$r8$lambda$zLLVES_mfaZJAFD7542GrVTPqDU`(`f$0`)
            3 -> EditorColeccionKt.`$r8$lambda$ZOcWVuYfUINItkiwokPr5zBWynM`(`f$0`)
            else -> PersonaKt.`$r8$lambda$R8MSd0NkXimYJaGxO1UqaYP7zZM`(`f$0`)
        }
    }
}
