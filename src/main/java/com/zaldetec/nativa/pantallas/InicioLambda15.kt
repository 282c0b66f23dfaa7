/*
 * Presents texto, fondo, app and obra as a no-argument function. classId 0 and 1 call functions in
 * InicioKt, while 2 and anything else call functions in SeccionesKt, all with the same four values
 * in the same order.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App

// Dispatches to the lambda body selected by classId.
public final class InicioLambda15(
    val texto: String,
    val fondo: TrailerFondo,
    val app: App,
    val obra: Obra,
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> InicioKt.`$r8$lambda$OpGQQPDUwMiLQNMWxBvu8hAFGTw`(texto, fondo, app, obra)
            1 -> InicioKt.`$r8$lambda$doyIjUNBjisKQNuz2CuahfAJKAQ`(texto, fondo, app, obra)
            2 -> SeccionesKt.`$r8$lambda$8_w9nDOglXObSn9A0htVcfFtMlE`(texto, fondo, app, obra)
            else -> SeccionesKt.`$r8$lambda$37LPD1LU8u4RNXOM1L5TDZIr3R0`(texto, fondo, app, obra)
        }
    }
}
