/*
 * Bundles a Modifier with three untyped slots whose meaning depends on which constructor ran, then
 * replays a composable call when invoked with a Composer and an Int. The four-argument constructor
 * sets tipo 0 and fills the slots with a GrupoUi, Medidas and App for armazonGrupo. The
 * five-argument constructor sets tipo 1 and fills them with a content function, prefetch state and
 * measure policy for LazyLayout. invoke casts each slot back to the type its constructor stored,
 * so tipo and slot contents must always match.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.lazy.`LazyListKt$rememberLazyListMeasurePolicy$1$1`
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zaldetec.nativa.nav.GrupoUi

// Contenido componible con un Modifier; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonContenidoConModificador : Function2<Any?, Any?, Any?> {
    val tipo: Int
    val modifier: Modifier
    val contenido: Any
    val ajustes: Any
    val receptor: Any

    constructor(modifier: Modifier, ui: GrupoUi, medidas: Medidas, app: App) {
        tipo = 0
        this.modifier = modifier
        contenido = ui
        ajustes = medidas
        receptor = app
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (tipo) {
            0 -> {
                val ui = contenido as GrupoUi
                val medidas = ajustes as Medidas
                val app = receptor as App
                val composer = p1 as Composer
                val intValue = p2 as Int
                return armazonGrupo(modifier, ui, medidas, app, composer, intValue)
            }
            else -> {
                val function = contenido as Function0<*>
                val state = ajustes as LazyLayoutPrefetchState
                val measurePolicy = receptor as `LazyListKt$rememberLazyListMeasurePolicy$1$1`
                val composer = p1 as Composer
                p2 as Int
                // In this branch the incoming Int is only type-checked; the changed flags passed
                // on are always derived from 1, not from p2.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                LazyLayoutKt.LazyLayout(function, modifier, state, measurePolicy, composer, updateChangedFlags)
                return Unit
            }
        }
    }

    constructor(
        function: Function0<*>,
        modifier: Modifier,
        state: LazyLayoutPrefetchState,
        measurePolicy: `LazyListKt$rememberLazyListMeasurePolicy$1$1`,
        marcador: Int
    ) {
        tipo = 1
        contenido = function
        this.modifier = modifier
        ajustes = state
        receptor = measurePolicy
    }
}
