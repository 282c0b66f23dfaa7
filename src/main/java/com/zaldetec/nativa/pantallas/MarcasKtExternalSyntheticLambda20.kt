/*
 * On invoke, forwards the captured app, clave, titulo and numero to pulsarCapituloEnMarcas when
 * classId is 0; any other classId calls mantenerCapituloEnMarcas.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.ui.App

class MarcasKtExternalSyntheticLambda20(
    val app: App,
    val clave: String,
    val titulo: String,
    val numero: Int,
    val classId: Int
) : () -> Any? {
    override fun invoke(): Any? = when (classId) {
        0 -> pulsarCapituloEnMarcas(app, clave, titulo, numero)
        else -> mantenerCapituloEnMarcas(app, clave, titulo, numero)
    }
}
