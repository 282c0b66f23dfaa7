/*
 * Holds an id, Obra and App, and on invoke passes them to one of two handlers picked by classId.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App

// Lambdas externas
class MarcasKtExternalSyntheticLambda12 private constructor(
    val classId: Int,
    val id: String,
    val obra: Obra,
    val app: App
) : () -> Any? {
    /**
     * Putting obra before app sets classId 1, which calls elegirObraEnColeccionDentro; putting app
     * before obra, below, sets 0.
     */
    constructor(id: String, obra: Obra, app: App) : this(1, id, obra, app)

    constructor(id: String, app: App, obra: Obra) : this(0, id, obra, app)

    override fun invoke(): Any? = when (classId) {
        0 -> elegirObraEnMarcas(app, id, obra)
        else -> elegirObraEnColeccionDentro(app, id, obra)
    }
}
