/*
 * Binds an App and a Catalogo into a no-argument action; classId 0 and 1 pick two catalog actions,
 * and any other id picks a third.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.ui.App

class InicioLambda9(val app: App, val catalogo: Catalogo, val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> inicioCatalogoAction(app, catalogo)
            1 -> inicioSecondCatalogoAction(app, catalogo)
            else -> inicioThirdCatalogoAction(app, catalogo)
        }
    }
}
