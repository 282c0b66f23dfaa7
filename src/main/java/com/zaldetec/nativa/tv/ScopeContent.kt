/*
 * Captures the arguments of one of nine layout composables and renders it when called with a
 * scope, the Composer and change bits. A kind from 0 to 8 picks the composable, and four shared
 * slots plus flag carry its inputs. Typed constructors fix the kind, while the last one takes kind
 * and slots directly. The slot a value lands in differs by kind, so each constructor and its
 * invoke branch must agree.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.pantallas.AjustesChoiceFlow
import com.zaldetec.nativa.pantallas.AjustesOptionCapa
import com.zaldetec.nativa.pantallas.BuscarBibliotecaColumn
import com.zaldetec.nativa.pantallas.EditorColeccionFlow
import com.zaldetec.nativa.pantallas.EnTeleLigero
import com.zaldetec.nativa.pantallas.SeccionesTrailerColumn
import com.zaldetec.nativa.pantallas.TrailerFondo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.ArmazonLayout
import com.zaldetec.nativa.ui.ArmazonTabsRow
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Medidas
import kotlin.jvm.internal.Ref

class ScopeContent : (Any?, Any?, Any?) -> Any? {
    val kind: Int
    val first: Any?
    val flag: Boolean
    /**
     * Slots are not filled in name order, and invoke reads them in each composable's own parameter
     * order.
     */
    val second: Any?
    val fourth: Any?
    val third: Any?

    constructor(list: List<*>, text: String, app: App, flag: Boolean, onSelect: Function1<*, *>) {
        // Kind 8, the tabs row: first is the selection callback, second the tab list, fourth the
        // text and third the App.
        kind = 8
        second = list
        fourth = text
        third = app
        this.flag = flag
        first = onSelect
    }

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (kind) {
            0 -> AgendaFilterRow(first as Function1<*, *>, second as List<*>, flag, third as Medidas, fourth as List<*>, scope as RowScope, composer as Composer, changed as Int)
            1 -> AjustesOptionCapa(flag, first as String, second as String, fourth as App, third as Function0<*>, scope as Capa, composer as Composer, changed as Int)
            // Kind 2 passes first uncast, so the selected value may be of any type.
            2 -> AjustesChoiceFlow(second as List<*>, first, fourth as String, flag, third as Function0<*>, scope as FlowRowScope, composer as Composer, changed as Int)
            3 -> BuscarBibliotecaColumn(third as Medidas, flag, first as String, second as App, fourth as MutableState<*>, scope as ColumnScope, composer as Composer, changed as Int)
            4 -> EditorColeccionFlow(first as ArrayList<*>, second as ArrayList<*>, fourth as ColeccionConf, third as App, flag, scope as FlowRowScope, composer as Composer, changed as Int)
            // Kind 5 expects a Ref.BooleanRef in first, a shared mutable flag, and two callbacks
            // in fourth and third.
            5 -> EnTeleLigero.ligeroCapa(flag, first as Ref.BooleanRef, second as App, fourth as Function0<*>, third as Function0<*>, scope as Capa, composer as Composer, changed as Int)
            6 -> SeccionesTrailerColumn(flag, first as App, second as TrailerFondo, fourth as String, third as Obra, scope as ColumnScope, composer as Composer, changed as Int)
            // Kind 7 needs a BoxWithConstraintsScope. Kinds 1 and 5 need a Capa, 2 and 4 a
            // FlowRowScope, 3 and 6 a ColumnScope, and 0 and 8 a RowScope.
            7 -> ArmazonLayout(first as App, flag, second as Density, fourth as Function3<*, *, *, *>, third as Function3<*, *, *, *>, scope as BoxWithConstraintsScope, composer as Composer, changed as Int)
            else -> ArmazonTabsRow(second as List<*>, fourth as String, third as App, flag, first as Function1<*, *>, scope as RowScope, composer as Composer, changed as Int)
        }
    }

    constructor(medidas: Medidas, flag: Boolean, text: String, app: App, state: MutableState<*>) {
        kind = 3
        third = medidas
        this.flag = flag
        first = text
        second = app
        fourth = state
    }

    /**
     * The list is cast to ArrayList before delegating, so any other List implementation throws
     * ClassCastException at construction.
     */
    constructor(list: List<*>, otherList: ArrayList<*>, conf: ColeccionConf, app: App, flag: Boolean) : this(list as ArrayList<*>, otherList, conf, app, flag, 4)

    private constructor(list: ArrayList<*>, otherList: ArrayList<*>, conf: ColeccionConf, app: App, flag: Boolean, kind: Int) {
        this.kind = kind
        first = list
        second = otherList
        fourth = conf
        third = app
        this.flag = flag
    }

    constructor(list: List<*>, selected: Any?, text: String, flag: Boolean, onClick: Function0<*>) {
        kind = 2
        second = list
        first = selected
        fourth = text
        this.flag = flag
        third = onClick
    }

    /**
     * Kind 7 forwards both Function3 values as content lambdas: content in fourth and otherContent
     * in third.
     */
    constructor(app: App, flag: Boolean, density: Density, content: Function3<*, *, *, *>, otherContent: Function3<*, *, *, *>) {
        kind = 7
        first = app
        this.flag = flag
        second = density
        fourth = content
        third = otherContent
    }

    constructor(onSelect: Function1<*, *>, list: List<*>, flag: Boolean, medidas: Medidas, otherList: List<*>) {
        kind = 0
        first = onSelect
        second = list
        this.flag = flag
        third = medidas
        fourth = otherList
    }

    /**
     * This general form covers kinds that have no typed constructor, such as 1, 5 and 6. The
     * caller must put each value in the slot its branch reads, or invoke fails on a cast.
     */
    constructor(flag: Boolean, first: Any?, second: Any?, fourth: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.flag = flag
        this.first = first
        this.second = second
        this.fourth = fourth
        this.third = third
    }
}
