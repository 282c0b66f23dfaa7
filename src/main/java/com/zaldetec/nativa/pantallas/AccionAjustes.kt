/*
 * Packs eight click handlers for settings, account, profile, sharing and player controls into one
 * no-argument callback type. Each public constructor scatters its arguments into five untyped
 * slots plus two states and fixes an id. invoke later casts the slots back to the types that id
 * expects and calls the matching function. Because casting happens only when the action fires, a
 * wrongly filled slot is not caught at construction but throws ClassCastException on click. Ids 2
 * and 3 have no dedicated constructor and are reachable only through the one taking an explicit
 * int.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Compartir
import com.zaldetec.nativa.catalogo.ConfCatalogos
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.reproductor.alAlternarControles
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.CoroutineScope

/**
 * Shared click action holder; [classId] picks the body and decides what the captured
 * [first]..[fifth] values hold ([fifth] is the app except for the player action, where it is the scope).
 */
class AccionAjustes private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val stateA: MutableState<*>,
    private val stateB: MutableState<*>,
    private val classId: Int,
) : Function0<Any> {

    /**
     * Id 7: both focus requesters go to first and second, state2 and state3 to third and fourth,
     * and the scope to fifth, which is why the last branch reads fifth as a CoroutineScope instead
     * of the app.
     */
    constructor(
        state: MutableState<*>,
        state1: MutableState<*>,
        requester: FocusRequester,
        requester1: FocusRequester,
        state2: MutableState<*>,
        state3: MutableState<*>,
        scope: CoroutineScope,
    ) : this(requester, requester1, state2, state3, scope, state, state1, 7)

    /**
     * Id 0: the search helper and the three pending keys fill first to fourth in the order given.
     */
    constructor(
        ia: BuscarConIa,
        pendiente: ClavePendiente,
        pendiente1: ClavePendiente,
        pendiente2: ClavePendiente,
        app: App,
        state: MutableState<*>,
        state1: MutableState<*>,
    ) : this(ia, pendiente, pendiente1, pendiente2, app, state, state1, 0)

    /**
     * In this generic form value to value3 land in first to fourth unchanged and i becomes the id,
     * so the caller must order them as that branch casts them. For i = 2 that is two states, a
     * Cuenta and a Function0; for i = 3 it is a Compartir.Pieza, a ConfCatalogos, a Function0 and
     * a state.
     */
    constructor(
        app: App,
        state: MutableState<*>,
        state1: MutableState<*>,
        value: Any?,
        value1: Any?,
        value2: Any?,
        value3: Any?,
        i: Int,
    ) : this(value, value1, value2, value3, app, state, state1, i)

    /**
     * Id 1: the Cuenta fills first and state2 to state4 fill second to fourth.
     */
    constructor(
        app: App,
        state: MutableState<*>,
        cuenta: Cuenta,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
    ) : this(cuenta, state2, state3, state4, app, state, state1, 1)

    /**
     * Id 5: the MutableIntState goes to second, the scope to third and the animatable to fourth,
     * while state2 becomes stateB.
     */
    constructor(
        app: App,
        perfil: Perfil,
        state: MutableState<*>,
        state1: MutableIntState,
        state2: MutableState<*>,
        scope: CoroutineScope,
        animatable: Animatable<*, *>,
    ) : this(perfil, state1, scope, animatable, app, state, state2, 5)

    constructor(
        app: App,
        perfil: Perfil,
        function: Function1<*, *>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
    ) : this(perfil, function, state2, state3, app, state, state1, 6)

    /**
     * Id 4: the string, context and callback fill first to third and state2 fills fourth.
     */
    constructor(
        s: String,
        app: App,
        state: MutableState<*>,
        context: Context,
        function: Function1<*, *>,
        state1: MutableState<*>,
        state2: MutableState<*>,
    ) : this(s, context, function, state2, app, state, state1, 4)

    /**
     * For every constructor with a fixed id, the branch rebuilds that constructor's own argument
     * order, so the handler receives its values exactly as they were passed. The result is
     * whatever the called function returns.
     */
    override fun invoke(): Any =
        when (classId) {
            0 -> {
                guardarClavesIa(
                    first as BuscarConIa,
                    second as ClavePendiente,
                    third as ClavePendiente,
                    fourth as ClavePendiente,
                    fifth as App,
                    stateA,
                    stateB,
                )
            }

            1 -> {
                alPulsarCuenta(
                    fifth as App,
                    stateA,
                    first as Cuenta,
                    stateB,
                    second as MutableState<*>,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                )
            }

            // Id 2 reads first and second as states, third as the Cuenta and fourth as a callback,
            // a different slot layout from id 1, where the Cuenta sits in first.
            2 -> {
                alConfirmarCuenta(
                    fifth as App,
                    stateA,
                    stateB,
                    first as MutableState<*>,
                    second as MutableState<*>,
                    third as Cuenta,
                    fourth as Function0<*>,
                )
            }

            // Id 3 expects the shared piece in first, the catalog settings in second, a callback
            // in third and a state in fourth.
            3 -> {
                alCompartirPieza(
                    fifth as App,
                    stateA,
                    stateB,
                    first as Compartir.Pieza,
                    second as ConfCatalogos,
                    third as Function0<*>,
                    fourth as MutableState<*>,
                )
            }

            4 -> {
                alGuardarAvatar(
                    first as String,
                    fifth as App,
                    stateA,
                    second as Context,
                    third as Function1<*, *>,
                    stateB,
                    fourth as MutableState<*>,
                )
            }

            5 -> {
                alSeleccionarPerfil(
                    fifth as App,
                    first as Perfil,
                    stateA,
                    second as MutableIntState,
                    stateB,
                    third as CoroutineScope,
                    fourth as Animatable<*, *>,
                )
            }

            6 -> {
                alEditarPerfil(
                    fifth as App,
                    first as Perfil,
                    second as Function1<*, *>,
                    stateA,
                    stateB,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                )
            }

            else -> {
                // Every id outside 0 to 6 reaches this branch, not only 7, so such an instance
                // reads first and second as FocusRequesters and fifth as a CoroutineScope.
                alAlternarControles(
                    stateA,
                    stateB,
                    first as FocusRequester,
                    second as FocusRequester,
                    third as MutableState<*>,
                    fourth as MutableState<*>,
                    fifth as CoroutineScope,
                )
            }
        }
}
