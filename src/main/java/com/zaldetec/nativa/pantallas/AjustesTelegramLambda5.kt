/*
 * No-argument callable that hands the App, both lists and the text unchanged to bloque0 when
 * classId is 0 and to bloque1 otherwise, returning its result.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class AjustesTelegramLambda5(
    val app: App,
    val lista: List<*>,
    val otraLista: List<*>,
    val texto: String,
    val classId: Int
) : () -> Any {
    override fun invoke(): Any = when (classId) {
        0 -> bloque0(app, lista, otraLista, texto)
        else -> bloque1(app, lista, otraLista, texto)
    }
}
