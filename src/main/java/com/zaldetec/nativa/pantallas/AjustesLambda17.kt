/*
 * Captures thirteen MutableState values plus a Cuenta, an App, two strings and a callback. When
 * invoked with no arguments, it passes all of them to one of four functions in AjustesKt chosen by
 * tipo and returns that function's result.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App

/**
 * This is the only constructor, so the caller always supplies tipo.
 */
class AjustesLambda17(
    // Indica a qué función se delega la llamada
    val tipo: Int,
    val servidorUrl: MutableState<*>?,
    val cliCodigo: MutableState<*>?,
    val cliClave: MutableState<*>?,
    val verClave: MutableState<*>?,
    val servidorTest: MutableState<*>?,
    val metodoAut: MutableState<*>?,
    val flotantes: MutableState<*>?,
    val autClave: MutableState<*>?,
    val estado: MutableState<*>?,
    val ventasExistentes: MutableState<*>?,
    val mostrarEditor: MutableState<*>?,
    val seleccion: MutableState<*>?,
    val aviso: MutableState<*>?,
    val cuenta: Cuenta?,
    val app: App?,
    val necesitaPremium: String?,
    val codigo: String?,
    val recargar: Function0<*>?
) : Function0<Any?> {
    /**
     * Every branch passes the same eighteen values in the same order, which differs from the
     * property order: necesitaPremium and app come first, recargar sits between flotantes and
     * autClave, and codigo and cuenta follow estado. Any tipo other than 0, 1 or 2 reaches the
     * last function.
     */
    override fun invoke(): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$SO14PGIbB6_UoAbxN9xC_9wdqRI`(necesitaPremium, app, servidorUrl, cliCodigo,
                cliClave, verClave, servidorTest, metodoAut, flotantes, recargar, autClave, estado, codigo, cuenta,
                ventasExistentes, mostrarEditor, seleccion, aviso)
            1 -> AjustesKt.`$r8$lambda$VFdtdEytt7FxWnj4ymP2lseq_Hk`(necesitaPremium, app, servidorUrl, cliCodigo,
                cliClave, verClave, servidorTest, metodoAut, flotantes, recargar, autClave, estado, codigo, cuenta,
                ventasExistentes, mostrarEditor, seleccion, aviso)
            2 -> AjustesKt.`$r8$lambda$ojNIHYcN19_5Wub98L_sLwOBVaI`(necesitaPremium, app, servidorUrl, cliCodigo,
                cliClave, verClave, servidorTest, metodoAut, flotantes, recargar, autClave, estado, codigo, cuenta,
                ventasExistentes, mostrarEditor, seleccion, aviso)
            else -> AjustesKt.`$r8$lambda$NJV3IyjvnozzZEWF2w2RCSVesVQ`(necesitaPremium, app, servidorUrl, cliCodigo,
                cliClave, verClave, servidorTest, metodoAut, flotantes, recargar, autClave, estado, codigo, cuenta,
                ventasExistentes, mostrarEditor, seleccion, aviso)
        }
    }
}
