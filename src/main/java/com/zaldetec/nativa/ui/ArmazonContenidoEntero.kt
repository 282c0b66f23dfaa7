/*
 * Wraps one target object and a changed-flags integer as a composable two-argument function. On
 * invoke it casts the target to the type that tipo implies and calls the matching content: a plain
 * function, the floating player window, the top rows or an ad. The constructor checks nothing, so
 * a tipo that does not match the stored object fails with a ClassCastException only when
 * composition invokes it.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.reproductor.ventanaFlotante

// Contenido componible de un objeto con sus banderas; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonContenidoEntero : Function2<Any?, Any?, Any?> {
    val tipo: Int
    val objetivo: Any
    val cambios: Int

    constructor(cambios: Int, tipo: Int, objetivo: Any) {
        this.tipo = tipo
        this.objetivo = objetivo
        this.cambios = cambios
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (tipo) {
            0 -> {
                val function = objetivo as Function0<*>
                val composer = p1 as Composer
                val intValue = p2 as Int
                return armazonFunction(function, cambios, composer, intValue)
            }
            1 -> {
                val reproductor = objetivo as Reproductor
                val composer = p1 as Composer
                val intValue = p2 as Int
                return ventanaFlotante(reproductor, cambios, composer, intValue)
            }
            2 -> {
                val arriba = objetivo as FilasArriba
                val composer = p1 as Composer
                val intValue = p2 as Int
                return filasArriba(arriba, cambios, composer, intValue)
            }
            else -> {
                val propio = objetivo as Anuncios.Propio
                val composer = p1 as Composer
                val intValue = p2 as Int
                return publicidad(propio, cambios, composer, intValue)
            }
        }
    }
}
