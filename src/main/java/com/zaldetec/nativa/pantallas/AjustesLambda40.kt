/*
 * Stores the arguments of three different composable contents in seven untyped slots. When invoked
 * with a Composer, it casts them back and calls the content picked by classId. Because the slots
 * are shared, each constructor's delegation order must mirror the cast positions in invoke.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas
import java.util.ArrayList
import java.util.LinkedHashMap

// Each public constructor fixes classId and fills the shared slots in the order its target expects.
class AjustesLambda40 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val seventh: Any?
) : Function2<Composer, Int, Unit> {

    /**
     * Slot layout for classId 0: first cuenta, second state, third state1, fourth app, fifth
     * state2, sixth the Int state, seventh state4.
     */
    constructor(
        app: App,
        state: MutableState<String>,
        cuenta: Cuenta,
        state1: MutableState<String>,
        state2: MutableState<String>,
        state3: MutableState<Int>,
        state4: MutableState<String>
    ) : this(0, cuenta, state, state1, app, state2, state3, state4)

    /**
     * For classId 1, list and map land in the sixth and seventh slots, the string s sits in the
     * fourth, and the Int state in the third.
     */
    constructor(
        list: ArrayList<Pair<String, Int>>,
        map: LinkedHashMap<String, () -> Unit>,
        cuenta: Cuenta,
        state: MutableState<String>,
        s: String,
        state1: MutableState<Int>,
        state2: MutableState<String>
    ) : this(1, cuenta, state, state1, s, state2, list, map)

    /**
     * For classId 2: s first, medidas second, cabecera third, app fourth, s1 fifth, the
     * HuecoCabecera sixth and the section list seventh.
     */
    constructor(
        cabecera: Cabecera,
        cabecera1: HuecoCabecera,
        app: App,
        medidas: Medidas,
        s: String,
        s1: String,
        list: List<Seccion>
    ) : this(2, s, medidas, cabecera, app, s1, cabecera1, list)

    override operator fun invoke(p1: Composer, p2: Int) {
        when (classId) {
            // Reordering a delegation without matching these casts throws ClassCastException.
            // Among same-typed slots, such as the four string states here, it instead silently
            // passes the wrong state.
            0 -> ajustesCuentaContent(first as Cuenta, second as MutableState<String>, third as MutableState<String>, fourth as App, fifth as MutableState<String>, sixth as MutableState<Int>, seventh as MutableState<String>, p1, p2)
            // Generic casts such as ArrayList<Pair<String, Int>> are unchecked, so wrong element
            // types surface only where elements are read.
            1 -> ajustesListMapContent(sixth as ArrayList<Pair<String, Int>>, seventh as LinkedHashMap<String, () -> Unit>, first as Cuenta, second as MutableState<String>, fourth as String, third as MutableState<Int>, fifth as MutableState<String>, p1, p2)
            else -> seccionesHeaderContent(first as String, second as Medidas, fourth as App, third as Cabecera, fifth as String, sixth as HuecoCabecera, seventh as List<Seccion>, p1, p2)
        }
    }
}
