/*
 * Holds nine untyped captured slots and a kind as a function of a Composer and a changed mask, and
 * dispatches each call to one of six functions. Each public constructor fixes its own kind and
 * writes its arguments into the slots in a permuted order. The matching branch in invoke reads the
 * slots back in the inverse order with casts, so the target receives them in the constructor's
 * parameter order. Changing a constructor's slot order without mirroring it in its branch causes a
 * ClassCastException or silently swaps states of the same type.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas
import org.json.JSONObject

// The fields hold different values depending on kind; see the constructors.
class PerfilesLambda42 private constructor(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?,
    val eighth: Any?,
    val ninth: Any?,
    val kind: Int
) : (Composer, Int) -> Any? {
    /**
     * Kind 5, which reaches the else branch: medidas goes to first, scope to second, cabeceraFija
     * to eighth and titulo to ninth.
     */
    constructor(
        scope: ColumnScope,
        cabecera: HuecoCabecera,
        arriba: FilasArriba,
        titulo: String,
        medidas: Medidas,
        app: App,
        texto: String,
        lista: List<*>,
        cabeceraFija: Cabecera
    ) : this(medidas, scope, cabecera, app, texto, lista, arriba, cabeceraFija, titulo, 5)

    /**
     * Kind 2; stateD is parked in third and stateA in fourth, and the branch reads fourth before
     * third, so stateA arrives first among the states and stateD fourth, as declared here.
     */
    constructor(
        stateA: MutableState<*>,
        app: App,
        capa: Capa,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>,
        stateE: MutableState<*>,
        stateF: MutableState<*>,
        stateG: MutableState<*>
    ) : this(app, capa, stateD, stateA, stateB, stateC, stateE, stateG, stateF, 2)

    /**
     * Kind 1; app lands in third and state in fourth, the callbacks onFirst, onSecond and onPick
     * go to fifth, sixth and seventh, text goes to eighth and json to ninth.
     */
    constructor(
        listA: SnapshotStateList<*>,
        listB: SnapshotStateList<*>,
        state: MutableState<*>,
        app: App,
        onPick: (Any?) -> Any?,
        json: JSONObject,
        onFirst: () -> Any?,
        onSecond: () -> Any?,
        text: String
    ) : this(listA, listB, app, state, onFirst, onSecond, onPick, text, json, 1)

    /**
     * Kind 3, using the same slot layout as the kind 2 constructor, with pendiente where that one
     * puts app and app where it puts capa.
     */
    constructor(
        pendiente: ClavePendiente,
        app: App,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>,
        stateE: MutableState<*>,
        stateF: MutableState<*>,
        stateG: MutableState<*>
    ) : this(pendiente, app, stateD, stateA, stateB, stateC, stateE, stateG, stateF, 3)

    /**
     * Kind 0, the only layout that is stored and read back in straight slot order.
     */
    constructor(
        medidas: Medidas,
        contentA: ComposableLambdaImpl,
        contentB: ComposableLambdaImpl,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        contentC: ComposableLambdaImpl,
        scroll: ScrollState,
        contentD: ComposableLambdaImpl
    ) : this(medidas, contentA, contentB, stateA, stateB, stateC, contentC, scroll, contentD, 0)

    /**
     * Kind 4; onPick sits in seventh and map in ninth while stateD takes eighth, so the branch
     * pulls onPick and map ahead of the four states.
     */
    constructor(
        text: String,
        app: App,
        context: Context,
        onPick: (Any?) -> Any?,
        map: Map<*, *>,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        stateD: MutableState<*>
    ) : this(text, app, context, stateA, stateB, stateC, onPick, stateD, map, 4)

    /**
     * Casts to function types check only that the slot holds a function of that arity; parameter
     * and result types are not checked at runtime, which is what the unchecked warning covers.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int): Any? = when (kind) {
        0 -> perfilesLambda42A(
            first as Medidas,
            second as ComposableLambdaImpl,
            third as ComposableLambdaImpl,
            fourth as MutableState<*>,
            fifth as MutableState<*>,
            sixth as MutableState<*>,
            seventh as ComposableLambdaImpl,
            eighth as ScrollState,
            ninth as ComposableLambdaImpl,
            composer,
            changed
        )
        1 -> enTeleEnviarCanal3Lambda42B(
            first as SnapshotStateList<*>,
            second as SnapshotStateList<*>,
            fourth as MutableState<*>,
            third as App,
            seventh as (Any?) -> Any?,
            ninth as JSONObject,
            fifth as () -> Any?,
            sixth as () -> Any?,
            eighth as String,
            composer,
            changed
        )
        2 -> ajustesTelegramLambda42C(
            fourth as MutableState<*>,
            first as App,
            second as Capa,
            fifth as MutableState<*>,
            sixth as MutableState<*>,
            third as MutableState<*>,
            seventh as MutableState<*>,
            ninth as MutableState<*>,
            eighth as MutableState<*>,
            composer,
            changed
        )
        3 -> ajustesUsenetLambda42D(
            first as ClavePendiente,
            second as App,
            fourth as MutableState<*>,
            fifth as MutableState<*>,
            sixth as MutableState<*>,
            third as MutableState<*>,
            seventh as MutableState<*>,
            ninth as MutableState<*>,
            eighth as MutableState<*>,
            composer,
            changed
        )
        4 -> editorAvatarLambda42E(
            first as String,
            second as App,
            third as Context,
            seventh as (Any?) -> Any?,
            ninth as Map<*, *>,
            fourth as MutableState<*>,
            fifth as MutableState<*>,
            sixth as MutableState<*>,
            eighth as MutableState<*>,
            composer,
            changed
        )
        else -> seccionesLambda42F(
            second as ColumnScope,
            third as HuecoCabecera,
            seventh as FilasArriba,
            ninth as String,
            first as Medidas,
            fourth as App,
            fifth as String,
            sixth as List<*>,
            eighth as Cabecera,
            composer,
            changed
        )
    }
}
