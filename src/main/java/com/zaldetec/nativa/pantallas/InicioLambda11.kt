/*
 * Presents the captured catalogo as a no-argument function; classId 0 and 1 call functions in
 * InicioKt, anything else calls one in SeccionesKt, and the result is returned unchanged.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo

// Dispatches to the lambda body selected by classId.
public final class InicioLambda11(val catalogo: Catalogo, val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> InicioKt.`$r8$lambda$JDlvteIEfQr9RC5LCkXo5E3MUAA`(catalogo)
            1 -> InicioKt.`$r8$lambda$wKO9RdkNIaXgrJaMtCeS10Wk94I`(catalogo)
            else -> SeccionesKt.`$r8$lambda$IbL_ZMfmjtvfN4z2INVRposkRHU`(catalogo)
        }
    }
}
