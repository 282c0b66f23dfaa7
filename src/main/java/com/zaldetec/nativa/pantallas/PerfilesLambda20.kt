/*
 * Wraps captured values as a function of a scope block, a Composer and a changed mask, and routes
 * each call by kind to one of three functions. One constructor builds the text-and-flags layout
 * under kind 0, and the other stores a shared record and its pieces under a kind the caller gives.
 * invoke casts the generic slots back to the types its branch expects, so the slot each
 * constructor fills must match the cast that reads it.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlin.jvm.internal.Ref

// The untyped fields hold different values depending on kind; see the constructors.
class PerfilesLambda20 private constructor(
    val subject: Any?,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val extraA: Any?,
    val app: App,
    val stateD: MutableState<*>,
    val extraB: Any?,
    val extraC: Any?,
    val action: () -> Any?,
    val kind: Int
) : (Any?, Composer, Int) -> Any? {
    constructor(
        text: String,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        flagA: Ref.BooleanRef,
        app: App,
        stateD: MutableState<*>,
        flagB: Ref.BooleanRef,
        capa: Capa,
        action: () -> Any?
    ) : this(text, stateA, stateB, stateC, flagA, app, stateD, flagB, capa, action, 0)

    /**
     * Stores registro in subject, pieza in extraA, catalogos in extraB and stateE in extraC; the
     * kind 1 and fallback branches read those slots back with matching casts.
     */
    constructor(
        registro: Compartida,
        app: App,
        pieza: Compartir.Pieza,
        catalogos: ConfCatalogos,
        action: () -> Any?,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>,
        stateE: MutableState<*>,
        kind: Int
    ) : this(registro, stateA, stateB, stateC, pieza, app, stateD, catalogos, stateE, action, kind)

    override fun invoke(bloque: Any?, composer: Composer, changed: Int): Any? {
        return when (kind) {
            // The receiver block is cast per branch: ColumnScope for kind 0, FlowRowScope for kind
            // 1 and RowScope otherwise, so a caller must pass the scope that matches the kind.
            0 -> perfilesLambda20A(subject as String, stateA, stateB, stateC, extraA as Ref.BooleanRef, app, stateD, extraB as Ref.BooleanRef, extraC as Capa, action, bloque as ColumnScope, composer, changed)
            1 -> compartirUiLambda20B(subject as Compartida, app, extraA as Compartir.Pieza, extraB as ConfCatalogos, action, stateA, stateB, stateC, stateD, extraC as MutableState<*>, bloque as FlowRowScope, composer, changed)
            else -> compartirUiLambda20C(subject as Compartida, app, extraA as Compartir.Pieza, extraB as ConfCatalogos, action, stateA, stateB, stateC, stateD, extraC as MutableState<*>, bloque as RowScope, composer, changed)
        }
    }
}
