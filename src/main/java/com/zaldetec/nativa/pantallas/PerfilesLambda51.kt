/*
 * Stores captured values as a function of a scope block, a Composer and a changed mask, and sends
 * each call to one of two functions by kind. The typed fields stateA, stateB and amount are shared
 * by both layouts. The untyped slots are cast back in invoke, so each constructor's slot order
 * must match its branch's casts.
 */
package com.zaldetec.nativa.pantallas

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope

// The untyped fields hold different values depending on kind; see the constructors.
class PerfilesLambda51 private constructor(
    val first: Any?,
    val stateA: MutableState<*>,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val amount: Float,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?,
    val stateB: MutableState<*>,
    val kind: Int
) : (Any?, Composer, Int) -> Any? {
    /**
     * Kind 0 keeps its arguments in slot order, so the call receives them exactly as declared
     * here, with amount passed as a plain Float.
     */
    constructor(
        counter: MutableIntState,
        stateA: MutableState<*>,
        marks: HashMap<*, *>,
        animatable: Animatable<*, *>,
        view: View,
        amount: Float,
        keys: Set<*>,
        app: App,
        scope: CoroutineScope,
        stateB: MutableState<*>
    ) : this(counter, stateA, marks, animatable, view, amount, keys, app, scope, stateB, 0)

    /**
     * Kind 1 stores stateC in fourth and amount in its own field; the branch returns stateC as the
     * sixth argument and amount last, after builder.
     */
    constructor(
        medidas: Medidas,
        contentA: Function2<*, *, *>,
        contentB: Function2<*, *, *>,
        stateA: MutableState<*>,
        stateB: MutableState<*>,
        stateC: MutableState<*>,
        contentC: Function2<*, *, *>,
        scroll: ScrollState,
        builder: Function6<*, *, *, *, *, *, *>,
        amount: Float
    ) : this(medidas, stateA, contentA, contentB, stateC, amount, contentC, scroll, builder, stateB, 1)

    override fun invoke(bloque: Any?, composer: Composer, changed: Int): Any? {
        // The block is cast to FlowRowScope for kind 0 and to RowScope for any other kind, so
        // callers must supply the matching scope.
        return when (kind) {
            0 -> perfilesLambda51A(
                first as MutableIntState,
                stateA,
                second as HashMap<*, *>,
                third as Animatable<*, *>,
                fourth as View,
                amount,
                fifth as Set<*>,
                sixth as App,
                seventh as CoroutineScope,
                stateB,
                bloque as FlowRowScope,
                composer,
                changed
            )
            else -> perfilesLambda51B(
                first as Medidas,
                second as Function2<*, *, *>,
                third as Function2<*, *, *>,
                stateA,
                stateB,
                fourth as MutableState<*>,
                fifth as Function2<*, *, *>,
                sixth as ScrollState,
                seventh as Function6<*, *, *, *, *, *, *>,
                amount,
                bloque as RowScope,
                composer,
                changed
            )
        }
    }
}
