/*
 * Stores four untyped values and runs one of four no-argument actions chosen by classId: list
 * loading, screen selection, channel playback with coroutine state, or opening the player. Each
 * constructor decides which slot a value lands in, and invoke reads each branch's slots back in
 * that same layout.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.reproductor.Reproductor
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

class GuiaTvLambda19 : Function0<Any?> {
    @JvmField val classId: Int

    @JvmField val primero: Any?

    @JvmField val tercero: Any?

    @JvmField val segundo: Any?

    @JvmField val cuarto: Any?

    constructor(lista: MiLista, texto: String, app: App, canal: FilaCanal) {
        // texto goes to tercero and app to segundo, matching the argument order that branch 1
        // casts.
        this.classId = 1
        this.primero = lista
        this.tercero = texto
        this.segundo = app
        this.cuarto = canal
    }

    /**
     * Id 3 has no explicit case, so these values reach the else branch, which reads the app from
     * segundo and the channel from primero.
     */
    constructor(app: App, canal: FilaCanal, abierto: DirectoAbierto?, reproductor: Reproductor) {
        this.classId = 3
        this.segundo = app
        this.primero = canal
        this.tercero = abierto
        this.cuarto = reproductor
    }

    constructor(primero: Any?, segundo: Any?, tercero: Any?, cuarto: Any?, classId: Int) {
        this.classId = classId
        this.primero = primero
        this.segundo = segundo
        this.tercero = tercero
        this.cuarto = cuarto
    }

    override operator fun invoke(): Any? = when (classId) {
        0 -> guiaTvCargarLista(primero as List<*>, segundo as App, tercero as String, cuarto as Function1<*, *>)
        1 -> pantallaTvSeleccion(primero as MiLista, tercero as String, segundo as App, cuarto as FilaCanal)
        2 -> reproductorTvCanal(primero as FilaCanal, segundo as CoroutineScope, tercero as MutableState<*>, cuarto as MutableState<*>)
        else -> reproductorTvAbrir(segundo as App, primero as FilaCanal, tercero as DirectoAbierto?, cuarto as Reproductor)
    }
}
