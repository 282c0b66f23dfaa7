package com.zaldetec.nativa.ui

// Acción sobre una sección de la app; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonAccionSeccion : Function0<Any?> {
    val tipo: Int
    val app: App
    val seccion: Seccion

    constructor(app: App, seccion: Seccion, tipo: Int) {
        this.tipo = tipo
        this.app = app
        this.seccion = seccion
    }

    /**
     * Any tipo outside 0 to 2 runs armazonSeccionCerrada. The result of the chosen function is
     * returned as is.
     */
    override fun invoke(): Any? {
        return when (tipo) {
            0 -> armazonSeccionPulsada(app, seccion)
            1 -> armazonSeccionEnfocada(app, seccion)
            2 -> armazonSeccionMostrada(app, seccion)
            else -> armazonSeccionCerrada(app, seccion)
        }
    }
}
