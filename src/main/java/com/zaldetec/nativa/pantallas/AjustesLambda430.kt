/*
 * Holds the arguments of two large composable contents, an account column and a sections column,
 * in shared slots and dispatches to one by classId when given a Composer. App and query have typed
 * slots because both contents take them. The other ten slots are untyped and cast back in invoke,
 * so delegation order and casts must stay in step.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.catalogo.Catalogo
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.FilasArriba
import com.zaldetec.nativa.ui.Medidas
import kotlinx.coroutines.CoroutineScope

// Each public constructor fixes classId and fills the shared slots in the order its target expects.
class AjustesLambda430 private constructor(
    private val classId: Int,
    private val app: App,
    private val second: Any?,
    private val query: String,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val seventh: Any?,
    private val eighth: Any?,
    private val ninth: Any?,
    private val tenth: Any?,
    private val eleventh: Any?
) : Function2<Composer, Int, Unit> {

    /**
     * Builds classId 1 with second the ColumnScope, fourth the HuecoCabecera, then FilasArriba,
     * Medidas, catalogo, EstadoSeccion, catalogo1, Cabecera, and the CoroutineScope last. Swapping
     * the two catalogs would pass every cast.
     */
    constructor(
        scope: ColumnScope,
        cabecera: HuecoCabecera,
        arriba: FilasArriba,
        medidas: Medidas,
        catalogo: Catalogo,
        seccion: EstadoSeccion,
        catalogo1: Catalogo,
        app: App,
        query: String,
        cabecera1: Cabecera,
        scope1: CoroutineScope
    ) : this(1, app, scope, query, cabecera, arriba, medidas, catalogo, seccion, catalogo1, cabecera1, scope1)

    /**
     * Builds classId 0 with cuenta in slot two, the function in slot four, the six boolean states
     * in slots five to ten in order, and the string state in slot eleven.
     */
    constructor(
        app: App,
        state: MutableState<Boolean>,
        state1: MutableState<Boolean>,
        state2: MutableState<Boolean>,
        state3: MutableState<Boolean>,
        state4: MutableState<Boolean>,
        state5: MutableState<Boolean>,
        cuenta: Cuenta,
        query: String,
        function: Function2<Composer, Int, Unit>,
        state6: MutableState<String>
    ) : this(0, app, cuenta, query, function, state, state1, state2, state3, state4, state5, state6)

    override operator fun invoke(p1: Composer, p2: Int) {
        // Only classId 0 selects the account column; any other value, not just 1, takes the
        // sections branch and expects the first constructor's layout.
        when (classId) {
            // The six boolean states share one type, so an ordering mistake among them passes the
            // casts and shows only as wrong behaviour.
            0 -> ajustesCuentaColumnContent(app, second as Cuenta, query, fourth as Function2<Composer, Int, Unit>, fifth as MutableState<Boolean>, sixth as MutableState<Boolean>, seventh as MutableState<Boolean>, eighth as MutableState<Boolean>, ninth as MutableState<Boolean>, tenth as MutableState<Boolean>, eleventh as MutableState<String>, p1, p2)
            else -> seccionesColumnContent(second as ColumnScope, fourth as HuecoCabecera, fifth as FilasArriba, sixth as Medidas, seventh as Catalogo, eighth as EstadoSeccion, ninth as Catalogo, app, query, tenth as Cabecera, eleventh as CoroutineScope, p1, p2)
        }
    }
}
