/*
 * A two-argument function that renders a button from its stored fields. With caso 0 it calls
 * Boton, passing accion as a no-argument callback. With any other caso it calls BotonSeccion,
 * passing accion as a (Composer, Int) content function.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import kotlin.Function
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class ExplorarLambda68(
    private val clave: String,
    private val marcado: Boolean,
    private val detalle: String,
    private val accion: Function<*>,
    private val primero: Int,
    private val segundo: Int,
    private val caso: Int,
) : Function2<Any?, Any?, Unit> {
    override fun invoke(p1: Any?, p2: Any?) {
        when(this.caso) {
    0 -> {
    val clave = this.clave
    val m = this.marcado
    val esp = this.detalle
    val i = this.accion as Function0<*>
    val c = this.primero
    val ancho = this.segundo
    clave.Boton(m, esp, i as () -> Unit, c, ancho, p1 as Composer, p2 as Int)
}


else -> {
    val fondo = this.clave
    val rayas = this.marcado
    val borde = this.detalle
    // Only the function arity is checked at runtime; parameter types are not.
    val td = this.accion as (Composer, Int) -> Unit
    val m = this.primero
    val base = this.segundo
    fondo.BotonSeccion(rayas, borde, td, m, base, p1 as Composer, p2 as Int)
}
}
    }
}
