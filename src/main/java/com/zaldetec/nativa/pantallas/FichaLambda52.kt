/*
 * Bundles one work and the app into a no-argument action that runs one of twenty-six handlers
 * chosen by classId, each receiving the work first and the app second. Both values are typed
 * fields, so invoke performs no casts and can fail only inside the handler it calls.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.ui.App

// Despacha a la acción sobre la obra elegida por classId.
class FichaLambda52 : () -> Any? {
    val classId: Int
    val obra: Obra
    val app: App

    /**
     * The two constructors differ only in parameter order. FichaLambda52(obra, app, 3) and
     * FichaLambda52(app, obra, 3) build identical objects, and both lead to
     * bibliotecaMarcarObra(obra, app).
     */
    constructor(obra: Obra, app: App, i: Int) {
        classId = i
        this.obra = obra
        this.app = app
    }

    constructor(app: App, obra: Obra, i: Int) {
        classId = i
        this.app = app
        this.obra = obra
    }

    override fun invoke(): Any? {
        return when (classId) {
            0 -> fichaAbrirObra(obra, app)
            1 -> bibliotecaAbrirObra(obra, app)
            2 -> bibliotecaReproducirObra(obra, app)
            3 -> bibliotecaMarcarObra(obra, app)
            4 -> bibliotecaQuitarObra(obra, app)
            5 -> explorarAbrirObra(obra, app)
            6 -> fichaReproducirObra(obra, app)
            7 -> inicioAbrirObra(obra, app)
            8 -> inicioReproducirObra(obra, app)
            9 -> inicioMarcarObra(obra, app)
            10 -> inicioQuitarObra(obra, app)
            11 -> inicioCompartirObra(obra, app)
            12 -> inicioOcultarObra(obra, app)
            13 -> marcasAbrirObra(obra, app)
            14 -> marcasReproducirObra(obra, app)
            15 -> marcasMarcarObra(obra, app)
            16 -> marcasQuitarObra(obra, app)
            17 -> marcasCompartirObra(obra, app)
            18 -> marcasOcultarObra(obra, app)
            19 -> marcasSubirObra(obra, app)
            20 -> marcasBajarObra(obra, app)
            21 -> marcasFijarObra(obra, app)
            22 -> seccionesAbrirObra(obra, app)
            23 -> seccionesReproducirObra(obra, app)
            24 -> seccionesMarcarObra(obra, app)
            else -> seccionesQuitarObra(obra, app)
        }
    }
}
