/*
 * Bundles three one-argument callbacks into one Function1. The chosen public constructor sets
 * variante and the captured values. invoke casts these back, casts its argument to the type that
 * branch expects, and returns whatever the delegate returns.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.input.TextFieldValue
import java.util.HashMap

/** Función de un argumento con sus valores capturados; `variante` elige a qué se delega. */
@Suppress("UNCHECKED_CAST")
class PiezasLambda8 private constructor(
    private val variante: Int,
    private val primero: Any?,
    private val marca: Boolean,
    private val segundo: Any?,
    private val tercero: Any?,
) : Function1<Any?, Any?> {

    /**
     * Variant 0 passes each new TextFieldValue to campoAlEscribir together with the limit, the
     * change callback and the field state.
     */
    constructor(
        limite: Int?,
        marca: Boolean,
        alCambiar: (String) -> Unit,
        estado: MutableState<TextFieldValue>,
    ) : this(0, limite, marca, alCambiar, estado)

    /**
     * Variant 1 stores fondo in segundo and alTerminar in tercero, the order animarCapa reads them
     * back in.
     */
    constructor(
        texto: String,
        fondo: FondoQueCambia,
        alTerminar: () -> Unit,
        marca: Boolean,
    ) : this(1, texto, marca, fondo, alTerminar)

    constructor(
        marca: Boolean,
        calculo: MotorPacoLambda9,
        paco: MotorPaco,
        valores: HashMap<*, *>,
    ) : this(2, calculo, marca, paco, valores)

    /**
     * A null argument, or one of the wrong type, throws at its cast before any delegate runs.
     */
    override fun invoke(valor: Any?): Any? = when (variante) {
        0 -> campoAlEscribir(
            primero as Int?,
            marca,
            segundo as (String) -> Unit,
            tercero as MutableState<TextFieldValue>,
            valor as TextFieldValue,
        )
        1 -> animarCapa(
            primero as String,
            segundo as FondoQueCambia,
            tercero as () -> Unit,
            marca,
            valor as GraphicsLayerScope,
        )
        else -> MotorPaco.alValor(
            marca,
            primero as MotorPacoLambda9,
            segundo as MotorPaco,
            tercero as HashMap<*, *>,
            valor as Double,
        )
    }
}
