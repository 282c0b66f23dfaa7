/*
 * A two-argument function over a Composer and an Int that renders, by caso, either
 * ExplorarContenido for an EstadoExplorar or escenaEditor on tamano. The private constructor holds
 * tamano plus five untyped slots. The two public constructors are the only way to build it: one
 * fills the slots and sets caso 1, the other sets caso 0, so each branch's casts match what was
 * stored.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.functions.Function2

class ExplorarLambda65 private constructor(
    private val caso: Int,
    private val primero: Any?,
    private val tamano: Float,
    private val segundo: Any?,
    private val tercero: Any?,
    private val cuarto: Any?,
    private val quinto: Any?,
) : Function2<Any?, Any?, Unit> {
    /**
     * Sets caso 1; the slots take primerBloque, segundoBloque, tercerBloque, desplazamiento and
     * cuartoBloque in that order.
     */
    constructor(
        tamano: Float,
        primerBloque: ComposableLambdaImpl,
        segundoBloque: ComposableLambdaImpl,
        tercerBloque: ComposableLambdaImpl,
        desplazamiento: ScrollState,
        cuartoBloque: ComposableLambdaImpl,
    ) : this(1, primerBloque, tamano, segundoBloque, tercerBloque, desplazamiento, cuartoBloque)

    /**
     * Sets caso 0, storing estado, m, alcance, filtros and buscarJob in slots one to five.
     */
    constructor(
        estado: EstadoExplorar,
        tamano: Float,
        m: Medidas,
        alcance: CoroutineScope,
        filtros: FiltrosExplorar,
        buscarJob: MutableState<Job?>,
    ) : this(0, estado, tamano, m, alcance, filtros, buscarJob)

    override fun invoke(p1: Any?, p2: Any?) {
        when(this.caso) {
    0 -> {
    val app = this.primero as EstadoExplorar
    val m = this.segundo as Medidas
    val alcance = this.tercero as CoroutineScope
    val filtros = this.cuarto as FiltrosExplorar
    // The type argument is erased, so only MutableState itself is checked here.
    @Suppress("UNCHECKED_CAST")
    val buscarJob = this.quinto as MutableState<Job?>
    app.ExplorarContenido(tamano, m, alcance, filtros, buscarJob, p1 as Composer, p2 as Int)
}


else -> {
    val primerBloque = this.primero as ComposableLambdaImpl
    val segundoBloque = this.segundo as ComposableLambdaImpl
    val tercerBloque = this.tercero as ComposableLambdaImpl
    val desplazamiento = this.cuarto as ScrollState
    val cuartoBloque = this.quinto as ComposableLambdaImpl
    tamano.escenaEditor(primerBloque, segundoBloque, tercerBloque, desplazamiento, cuartoBloque, p1 as Composer, p2 as Int)
}
}
    }
}
