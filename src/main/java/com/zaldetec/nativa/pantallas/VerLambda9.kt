package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.ui.App

// Acción sin argumentos sobre un enlace; captura app, ver y el enlace.
class VerLambda9(private val app: App, private val ver: QueVer, private val enlace: Enlace, private val caso: Int) : Function0<Any?> {
    /**
     * This overload always sets caso to 1, so it builds the alMantenerEnlace action.
     */
    constructor(enlace: Enlace, app: App, ver: QueVer) : this(app, ver, enlace, 1)

    /**
     * Every caso other than 0 and 1 calls alEnfocarEnlace.
     */
    override fun invoke(): Any? = when (caso) {
        0 -> alElegirEnlace(enlace, app, ver)
        1 -> alMantenerEnlace(enlace, app, ver)
        else -> alEnfocarEnlace(enlace, app, ver)
    }
}
