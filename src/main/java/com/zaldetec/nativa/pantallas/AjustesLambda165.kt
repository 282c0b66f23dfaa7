/*
 * Holds a context, an App and a Mantenimiento. When invoked with a Composer and an int, it calls
 * one of three functions in AjustesKt, passing the stored values first and then the composer and
 * changed arguments unchanged.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App

class AjustesLambda165 : Function2<Composer?, Int, Any?> {
    // Indica a qué función se delega la llamada
    val tipo: Int
    val app: App?
    val context: Context?
    val mantenimiento: Mantenimiento?

    constructor(app: App?, mantenimiento: Mantenimiento?, context: Context?) {
        tipo = 2
        this.context = context
        this.app = app
        this.mantenimiento = mantenimiento
    }

    /**
     * Only 0 and 1 have their own branch. Any other tipo, including the 2 set by the first
     * constructor, reaches the last function.
     */
    override fun invoke(composer: Composer?, changed: Int): Any? {
        return when (tipo) {
            0 -> AjustesKt.`$r8$lambda$I1yJMx2G9rior_CPVubMZL9aWns`(context, app, mantenimiento, composer, changed)
            1 -> AjustesKt.`$r8$lambda$jiGaDRKqqyj1b7FQacuHOjdjLJg`(context, app, mantenimiento, composer, changed)
            else -> AjustesKt.`$r8$lambda$tzsWspCGIo8dQyr9LtBlR8AWlGY`(context, app, mantenimiento, composer, changed)
        }
    }

    /**
     * Lets the caller choose tipo, and takes its parameters in a different order from the other
     * constructor.
     */
    constructor(tipo: Int, context: Context?, mantenimiento: Mantenimiento?, app: App?) {
        this.tipo = tipo
        this.app = app
        this.context = context
        this.mantenimiento = mantenimiento
    }
}
