/*
 * Forwards the same five captured values to either a row or a column version of the measured-lists
 * content, chosen by tipo. A tipo of 0 gives the row, and any other value gives the column.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Medidas

/** Lambda compartida: [tipo] elige entre el contenido en fila y en columna. */
class MedidasContenidoLambda(
    val medidas: Medidas,
    val app: App,
    val funcion: Function1<*, *>,
    val estado: MutableState<*>,
    val otroEstado: MutableState<*>,
    val tipo: Int
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * The first argument is cast to RowScope or ColumnScope to match tipo, so invoking with the
     * other scope throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (tipo) {
            0 -> filaMedidasListas(
                medidas, app, funcion, estado, otroEstado,
                p1 as RowScope, p2 as Composer, p3 as Int
            )
            else -> columnaMedidasListas(
                medidas, app, funcion, estado, otroEstado,
                p1 as ColumnScope, p2 as Composer, p3 as Int
            )
        }
    }
}
