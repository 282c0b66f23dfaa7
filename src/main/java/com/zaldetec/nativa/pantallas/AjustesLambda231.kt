/*
 * Bundles an App, a Mantenimiento and a Context into a no-argument function. On invoke it passes
 * them as app, maintenance, context to one of three AjustesKt bodies chosen by classId.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.ui.App

// One class holds three captured lambdas; classId selects which body runs.
class AjustesLambda231 : () -> Any? {
    val classId: Int
    val app: App
    val maintenance: Mantenimiento
    val context: Context

    /**
     * Parameters arrive as context, maintenance, app but are stored by name, so this order has no
     * effect on what invoke forwards.
     */
    constructor(classId: Int, context: Context, maintenance: Mantenimiento, app: App) {
        this.classId = classId
        this.app = app
        this.maintenance = maintenance
        this.context = context
    }

    /**
     * classId 0 and 1 pick the first two bodies; every other value falls through to the third.
     */
    override fun invoke(): Any? =
        when (classId) {
            0 -> AjustesKt.r8Lambda_3oTqJ7VfeCxe8NFzRxFYkhedxBw(app, maintenance, context)
            1 -> AjustesKt.r8Lambda_2XxSI6LU4_xvhYHGyuXsM6uL9Cc(app, maintenance, context)
            else -> AjustesKt.r8Lambda_WqVyrTmQGPCZ2v6v14K09yIxF_Q(app, maintenance, context)
        }
}
