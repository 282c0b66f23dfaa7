/*
 * Captures a ConfCatalogos, two Strings and an App and, when invoked with no arguments, hands them
 * to accionCatalogoTexto0 when classId is 0 or to accionCatalogoTexto1 for any other classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App

// Callback lambda; classId selects which body in AjustesCatalogos.kt runs.
class AjustesCatalogosKtExternalSyntheticLambda77(
    val catalogos: ConfCatalogos,
    val texto: String,
    val app: App,
    val classId: Int,
    val texto2: String
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> accionCatalogoTexto0(catalogos, texto, app, texto2)
            else -> accionCatalogoTexto1(catalogos, texto, app, texto2)
        }
    }
}
