/*
 * A three-argument function that picks one of six row-building calls by caso, passing its three
 * stored values along with the RowScope or FlowRowScope, Composer and Int it is invoked with. The
 * stored values are untyped, so each branch casts them back to what its target takes. Which casts
 * succeed depends on the constructor: the first secondary constructor always produces case 4, and
 * the second puts a String in primero.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.App
import kotlin.jvm.functions.Function3

class ExplorarLambda6(
    private val primero: Any?,
    private val segundo: Any?,
    private val numero: Int,
    private val ultimo: Any?,
    private val caso: Int,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Fixes caso at 4, storing candidatos in primero and conf in segundo, which matches the casts
     * in that branch.
     */
    constructor(candidatos: ArrayList<*>, numero: Int, conf: ColeccionConf, app: App) :
        this(candidatos, conf, numero, app, 4)

    /**
     * Reorders its arguments into primary-constructor order; only branches 1, 2 and 3 cast primero
     * to String.
     */
    constructor(numero: Int, texto: String, segundo: Any?, ultimo: Any?, caso: Int) :
        this(texto, segundo, numero, ultimo, caso)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when(this.caso) {
    0 -> {
    val filtros = this.primero as FiltrosExplorar
    val estado = this.segundo as EstadoExplorar
    val modo = this.numero
    val ids = this.ultimo as List<*>
    filtros.Chip(estado, modo, ids, p1 as RowScope, p2 as Composer, p3 as Int)
}


1 -> {
    val clave = this.primero as String
    val app = this.segundo as Navegador
    val secs = this.numero
    val nombres = this.ultimo as List<*>
    FilaAjustes(secs, clave, app, nombres, p1 as RowScope, p2 as Composer, p3 as Int)
}


2 -> {
    val esp = this.primero as String
    val x = this.segundo as App
    val m = this.numero
    val intentos = this.ultimo as List<*>
    esp.FilaSeleccion(x, m, intentos, p1 as RowScope, p2 as Composer, p3 as Int)
}


3 -> {
    val base = this.primero as String
    val conf = this.segundo as ColeccionConf
    val anchoAvatar = this.numero
    val app = this.ultimo as App
    FilaColeccion(anchoAvatar, base, conf, app, p1 as RowScope, p2 as Composer, p3 as Int)
}


4 -> {
    // Only the ArrayList is checked at runtime because element types are erased, so a wrong
    // element type fails later when the Pairs are used.
    @Suppress("UNCHECKED_CAST")
    val candidatos = this.primero as ArrayList<Pair<String, String>>
    val conf = this.segundo as ColeccionConf
    val base = this.numero
    val app = this.ultimo as App
    candidatos.FlujoCandidatos(base, conf, app, p1 as FlowRowScope, p2 as Composer, p3 as Int)
}


else -> {
    // Every caso outside 0 to 4 lands here.
    val filtros = this.primero as FiltrosExplorar
    val al = this.segundo as (FiltrosExplorar) -> Unit
    val m = this.numero
    val resultados = this.ultimo as List<*>
    filtros.FlujoSeleccion(al, m, resultados, p1 as FlowRowScope, p2 as Composer, p3 as Int)
}
}
    }
}
