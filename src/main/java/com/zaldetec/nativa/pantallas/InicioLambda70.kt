/*
 * Stores two captured values and a classId, and serves as three-argument content for row, column,
 * flow-row, box and animated-visibility scopes. On invocation it receives the scope, the Composer
 * and the Int change flags. It casts the two stored values to the types the selected branch needs
 * and forwards everything to that helper. A stored value that doesn't fit the branch throws
 * ClassCastException when invoked, not when built.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.catalogo.Compartida
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.catalogo.Filtros
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlin.jvm.internal.Ref

class InicioLambda70 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Chooses the branch in invoke; it is set once at construction and never changes.
     */
    val classId: Int
    val second: Any?
    val first: Any?

    constructor(classId: Int, app: App, second: Any?) {
        this.classId = classId
        this.second = second
        // Branches 0, 2, 4, 5 and 6 read first as App, so this constructor only suits those ids.
        this.first = app
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (classId) {
            0 -> inicioColumnContent(first as App, second as Ref.ObjectRef<*>, p1 as ColumnScope,
                p2 as Composer, p3 as Int)
            1 -> filtrosFlowRowContent(first as Filtros, second as Function1<*, *>,
                p1 as FlowRowScope, p2 as Composer, p3 as Int)
            // Branches 2, 4 and 5 pass second before first to their helpers, so argument order
            // differs from field order there.
            2 -> pestanaCapaContent(second as Pestana, first as App, p1 as Capa,
                p2 as Composer, p3 as Int)
            3 -> ajustesRowContent(first as Function0<*>, second as String, p1 as RowScope,
                p2 as Composer, p3 as Int)
            4 -> enlaceSueltoRowContent(second as EnlaceSuelto, first as App,
                p1 as RowScope, p2 as Composer, p3 as Int)
            5 -> coleccionesColumnContent(second as SnapshotStateList<*>, first as App,
                p1 as ColumnScope, p2 as Composer, p3 as Int)
            6 -> compartidaFlowRowContent(first as App, second as Compartida,
                p1 as FlowRowScope, p2 as Composer, p3 as Int)
            7 -> compartidaColumnContent(first as Compartida,
                second as ComposableLambdaImpl, p1 as ColumnScope, p2 as Composer, p3 as Int)
            8 -> ajustesTextFlowRowContent(first as String, second as String,
                p1 as FlowRowScope, p2 as Composer, p3 as Int)
            // Branch 9 is the only one whose scope is BoxWithConstraintsScope.
            9 -> editorAvatarBoxContent(first as ScrollState, second as Function4<*, *, *, *, *>,
                p1 as BoxWithConstraintsScope, p2 as Composer, p3 as Int)
            10 -> etiquetaRowContent(first as Etiqueta, second as ColeccionConf,
                p1 as RowScope, p2 as Composer, p3 as Int)
            11 -> filtrosEstrenosFlowRowContent(first as FiltrosEstrenos, second as List<*>,
                p1 as FlowRowScope, p2 as Composer, p3 as Int)
            // Branches 1 and 12 both take a Function1 in second but differ in scope: flow row
            // versus row.
            12 -> filtrosExplorarRowContent(first as FiltrosExplorar, second as Function1<*, *>,
                p1 as RowScope, p2 as Composer, p3 as Int)
            13 -> perfilesRowContent(first as Navegador, second as MutableState<*>,
                p1 as RowScope, p2 as Composer, p3 as Int)
            14 -> perfilesFlowRowContent(first as MutableIntState, second as MutableIntState,
                p1 as FlowRowScope, p2 as Composer, p3 as Int)
            // Ids above 15, and negative ones, fall to the else branch, which expects an
            // AnimatedVisibilityScope.
            15 -> personaFlowRowContent(first as String, second as List<*>, p1 as FlowRowScope,
                p2 as Composer, p3 as Int)
            else -> trailerFondoContent(first as TrailerFondo, second as Function0<*>,
                p1 as AnimatedVisibilityScope, p2 as Composer, p3 as Int)
        }
    }

    /**
     * Stores first and second exactly as given, so the caller must supply values that fit the
     * branch chosen by classId.
     */
    constructor(classId: Int, first: Any?, second: Any?) {
        this.classId = classId
        this.first = first
        this.second = second
    }
}
