/*
 * Packs the many values captured by list-window rows and account-settings rows into one
 * three-argument callback. The callback takes a layout scope, a Composer and an Int. Three public
 * constructors fill twelve shared slots and fix tipo. Invoke then unpacks the slots by tipo and
 * calls a column layout, a row layout or the account row. The valorSerializable slot holds a
 * LongArray for tipo 0 and 1 but a String for tipo 2.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.pantallas.filaCuentaAjustes
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

/** Lambda compartida: [tipo] elige qué contenido se compone con los valores capturados. */
class FilaListaLambda private constructor(
    val tipo: Int,
    val primero: Any?,
    val segundo: Any?,
    val tercero: Any?,
    val app: App,
    val cuarto: Any?,
    val estado: MutableState<*>,
    val otroEstado: MutableState<*>,
    val valorSerializable: Any,
    val quinto: Any?,
    val tercerEstado: MutableState<*>,
    val ultimoEstado: MutableState<*>
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Fills the slots exactly as the tipo 0 constructor does, so the same captured values can be
     * laid out as a row instead of a column.
     */
    constructor(
        lista: MiLista,
        largos: LongArray,
        ventana: VentanaLista,
        app: App,
        estado: MutableState<*>,
        indice: MutableIntState,
        otrosLargos: LongArray,
        otraVentana: VentanaLista,
        medidas: Medidas,
        otroEstado: MutableState<*>,
        tercerEstado: MutableState<*>
    ) : this(
        1, largos, ventana, lista, app, medidas, estado, otroEstado,
        otrosLargos, otraVentana, tercerEstado, indice
    )

    /**
     * The slots are shuffled: cuenta goes to primero, funcion to segundo, quintoEstado to tercero,
     * sextoEstado to cuarto, cuartoEstado to quinto and texto to valorSerializable. The else
     * branch undoes this, so filaCuentaAjustes receives estado through sextoEstado in order.
     */
    constructor(
        app: App,
        estado: MutableState<*>,
        otroEstado: MutableState<*>,
        tercerEstado: MutableState<*>,
        cuartoEstado: MutableState<*>,
        quintoEstado: MutableState<*>,
        sextoEstado: MutableState<*>,
        cuenta: Cuenta,
        texto: String,
        funcion: Function2<*, *, *>,
        ultimoEstado: MutableState<*>
    ) : this(
        2, cuenta, funcion, quintoEstado, app, sextoEstado, estado, otroEstado,
        texto, cuartoEstado, tercerEstado, ultimoEstado
    )

    constructor(
        largos: LongArray,
        ventana: VentanaLista,
        lista: MiLista,
        app: App,
        medidas: Medidas,
        estado: MutableState<*>,
        otroEstado: MutableState<*>,
        otrosLargos: LongArray,
        otraVentana: VentanaLista,
        tercerEstado: MutableState<*>,
        indice: MutableIntState
    ) : this(
        0, largos, ventana, lista, app, medidas, estado, otroEstado,
        otrosLargos, otraVentana, tercerEstado, indice
    )

    /**
     * p1 is cast to ColumnScope for tipo 0 and to RowScope otherwise, so the caller must invoke
     * this from the matching layout.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (tipo) {
            0 -> columnaVentanaListas(
                primero as LongArray, segundo as VentanaLista, tercero as MiLista, app,
                cuarto as Medidas, estado, otroEstado, valorSerializable as LongArray,
                quinto as VentanaLista, tercerEstado, ultimoEstado as MutableIntState,
                p1 as ColumnScope, p2 as Composer, p3 as Int
            )
            // Uses the same slots as tipo 0 in a different order: the list comes first, and
            // medidas comes after otraVentana.
            1 -> filaVentanaListas(
                tercero as MiLista, primero as LongArray, segundo as VentanaLista, app,
                estado, ultimoEstado as MutableIntState, valorSerializable as LongArray,
                quinto as VentanaLista, cuarto as Medidas, otroEstado, tercerEstado,
                p1 as RowScope, p2 as Composer, p3 as Int
            )
            else -> filaCuentaAjustes(
                app, primero as Cuenta, valorSerializable as String, segundo as Function2<*, *, *>,
                estado, otroEstado, tercerEstado, quinto as MutableState<*>,
                tercero as MutableState<*>, cuarto as MutableState<*>, ultimoEstado,
                p1 as RowScope, p2 as Composer, p3 as Int
            )
        }
    }
}
