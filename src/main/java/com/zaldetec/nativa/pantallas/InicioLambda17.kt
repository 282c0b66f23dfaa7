/*
 * Presents the captured hueco as a one-argument callback whose argument is either a
 * LayoutCoordinates or an IntSize, depending on classId. Ids 0 to 6 call functions in InicioKt,
 * and the rest call SeccionesKt.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

// Dispatches to the lambda body selected by classId.
public final class InicioLambda17(val hueco: HuecoCabecera, val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(valor: Any?): Any? {
        // Expected type per id: LayoutCoordinates for 0, 4, 9, 10, 11 and anything above 12 or
        // below 0; IntSize for 1, 2, 3, 5, 6, 7, 8 and 12. Because IntSize is a value class, it
        // arrives boxed as Any? and the cast unboxes it. Passing the other type throws
        // ClassCastException.
        return when (classId) {
            0 -> InicioKt.`$r8$lambda$HmF837GdraMR__CErRDyOjJbhXw`(hueco, valor as LayoutCoordinates)
            1 -> InicioKt.`$r8$lambda$31Bh3f_749xddOKR1VgHBw8II58`(hueco, valor as IntSize)
            2 -> InicioKt.`$r8$lambda$6KEB0JRaTLn4fmt4e_JKG2GTogM`(hueco, valor as IntSize)
            3 -> InicioKt.`$r8$lambda$Xtj3ZI2qBjPIZwzCfdhhBCxzVhU`(hueco, valor as IntSize)
            4 -> InicioKt.`$r8$lambda$6L9Q8CQ0z7f6UtCdoSQcpIO1J7U`(hueco, valor as LayoutCoordinates)
            5 -> InicioKt.`$r8$lambda$L5ifxzCtlnbJ_FlM2EkRLH2vagk`(hueco, valor as IntSize)
            6 -> InicioKt.`$r8$lambda$5Un1Gbz_Ja_GUlNpNpkFSh7AXpY`(hueco, valor as IntSize)
            7 -> SeccionesKt.`$r8$lambda$L0MMV7ROVpxXL8AmN1L4RFsiVqY`(hueco, valor as IntSize)
            8 -> SeccionesKt.`$r8$lambda$zZCGfPfnix28H2tRtUjvr7ycMUQ`(hueco, valor as IntSize)
            9 -> SeccionesKt.`$r8$lambda$9ViSL1NDBTLnNZxALRFZGQYAo0E`(hueco, valor as LayoutCoordinates)
            10 -> SeccionesKt.`$r8$lambda$w4fsQ_VnpsxAV__ixHCJx7kcCag`(hueco, valor as LayoutCoordinates)
            11 -> SeccionesKt.`$r8$lambda$z2SPCPxfRGHFSiJ9BplNh4oBwjs`(hueco, valor as LayoutCoordinates)
            12 -> SeccionesKt.`$r8$lambda$cF5ZAfKj9h_aXGw8Kxa3OGLW9Ks`(hueco, valor as IntSize)
            else -> SeccionesKt.`$r8$lambda$7xBMTVlLPqDM5BkV8iSRJu3ktIo`(hueco, valor as LayoutCoordinates)
        }
    }
}
