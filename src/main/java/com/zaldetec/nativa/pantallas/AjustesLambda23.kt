/*
 * Adapts two composable bodies to a single three-argument function value. Each constructor fixes
 * classId and stores its captured values in shared, loosely typed fields. invoke casts those
 * fields back and forwards them, with the scope, Composer and Int it receives, to the body that
 * classId picks.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import java.io.Serializable

// One class holds two captured lambdas; classId selects which body runs.
class AjustesLambda23 : (Any?, Any?, Any?) -> Any? {
    val classId: Int
    /**
     * Holds a List for body 0 and a Medidas for body 1; the cast in invoke throws
     * ClassCastException if this doesn't match classId.
     */
    val source: Any?
    val extra: Serializable
    val index: Int
    val enabled: Boolean
    val values: SnapshotStateMap<*, *>
    /**
     * A Function1 for body 0 and an App for body 1.
     */
    val action: Any?
    val state: MutableState<*>

    private constructor(classId: Int, source: Any?, extra: Serializable, index: Int, enabled: Boolean, values: SnapshotStateMap<*, *>, action: Any?, state: MutableState<*>) {
        this.classId = classId
        this.source = source
        this.extra = extra
        this.index = index
        this.enabled = enabled
        this.values = values
        this.action = action
        this.state = state
    }

    /**
     * Selects body 0: omite goes to source, encuesta to extra, idx to index, watched to enabled,
     * marcar to values, toggle to action and loading to state.
     */
    constructor(omite: List<*>, encuesta: String, idx: Int, watched: Boolean, marcar: SnapshotStateMap<*, *>, toggle: Function1<*, *>, loading: MutableState<*>) : this(0, omite, encuesta, idx, watched, marcar, toggle, loading)

    /**
     * Selects body 1; estado is a MutableIntState, which is also a MutableState<Int>, so it fits
     * the state field and is cast back in invoke.
     */
    constructor(medidas: Medidas, lista: ArrayList<*>, mapa: SnapshotStateMap<*, *>, idx: Int, activo: Boolean, app: App, estado: MutableIntState) : this(1, medidas, lista, idx, activo, mapa, app, estado)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (classId) {
            0 -> {
                AjustesKt.r8Lambda_XFy_E27nnRzBWWgUBsYKsWIvOKM(
                    source as List<*>,
                    extra as String,
                    index,
                    enabled,
                    values,
                    action as Function1<*, *>,
                    state,
                    p1 as FlowRowScope,
                    p2 as Composer,
                    p3 as Int
                )
            }
            else -> {
                // Any classId other than 0 lands here, and this body takes values before index and
                // enabled, unlike body 0.
                BuscarBibliotecaKt.r8Lambda_wo3PyWsyprSZkyY4oEY3dBLyUq4(
                    source as Medidas,
                    extra as ArrayList<*>,
                    values,
                    index,
                    enabled,
                    action as App,
                    state as MutableIntState,
                    p1 as ColumnScope,
                    p2 as Composer,
                    p3 as Int
                )
            }
        }
}
