/*
 * Holds captured values for a two-argument callback. By tipo, it forwards them, plus the two call
 * arguments, either to the measured-list content function or to the list-window move handler. The
 * primary constructor is private, so only tipo 0 and 1 exist.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

/** Lambda compartida: [tipo] elige la función de dos argumentos a la que se delega. */
class DosArgumentosLambda private constructor(
    val tipo: Int,
    val primero: Any?,
    val app: App,
    val segundo: Any?,
    val estado: MutableState<*>,
    val otroEstado: MutableState<*>
) : Function2<Any?, Any?, Any?> {

    /**
     * The MutableIntState index sits in the otroEstado slot, which accepts it as a MutableState;
     * the else branch casts it back.
     */
    constructor(
        lista: MiLista,
        estado: MutableState<*>,
        ventana: VentanaLista,
        app: App,
        indice: MutableIntState
    ) : this(1, lista, app, ventana, estado, indice)

    constructor(
        medidas: Medidas,
        app: App,
        funcion: Function1<*, *>,
        estado: MutableState<*>,
        otroEstado: MutableState<*>
    ) : this(0, medidas, app, funcion, estado, otroEstado)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (tipo) {
            // Here p1 and p2 are the Composer and an Int, whereas tipo 1 expects an index and a
            // Dir.
            0 -> contenidoMedidasListas(
                primero as Medidas, app, segundo as Function1<*, *>, estado, otroEstado,
                p1 as Composer, p2 as Int
            )
            else -> alMoverEnVentanaLista(
                primero as MiLista, estado, segundo as VentanaLista, app, otroEstado as MutableIntState,
                p1 as Int, p2 as Dir
            )
        }
    }
}
