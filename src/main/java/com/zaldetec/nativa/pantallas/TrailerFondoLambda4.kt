package com.zaldetec.nativa.pantallas

import android.content.Context

// Cuerpos de lambdas de TrailerFondo; `classId` elige cuál se ejecuta.
class TrailerFondoLambda4(
    private val `fondo`: TrailerFondo,
    private val `url`: String,
    private val `classId`: Int
) : Function1<Any?, Any?> {
    /**
     * Returns the chosen body's result; classId 0 expects a Double, any other value a Context.
     */
    override fun invoke(valor: Any?): Any? = when (`classId`) {
        0 -> trailerFondoProgreso(`fondo`, `url`, valor as Double)
        else -> trailerFondoCrearVista(`fondo`, `url`, valor as Context)
    }
}
