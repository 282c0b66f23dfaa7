/*
 * Wraps one of two update steps as a no-argument callback. It holds a single set of captured
 * values: the file, the app, the update store, the new-version record, three states and a context.
 * invoke passes all of them, in the same order, to either instalarActualizacion or
 * descargarActualizacion. The public constructors differ only in where nueva sits in the argument
 * list, and that position alone fixes the stored id.
 */
package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.ui.App
import java.io.File

/** Update action; the constructor used decides which of the two bodies runs. */
class AccionActualizacion private constructor(
    private val file: File,
    private val app: App,
    private val actualizaciones: Actualizaciones,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val context: Context,
    private val nueva: Actualizaciones.Nueva,
    private val state2: MutableState<*>,
    private val classId: Int,
) : Function0<Any> {

    /**
     * Taking nueva fourth stores id 1, so invoke runs descargarActualizacion.
     */
    constructor(
        file: File,
        app: App,
        actualizaciones: Actualizaciones,
        nueva: Actualizaciones.Nueva,
        state: MutableState<*>,
        state1: MutableState<*>,
        context: Context,
        state2: MutableState<*>,
    ) : this(file, app, actualizaciones, state, state1, context, nueva, state2, 1)

    /**
     * Taking nueva seventh stores id 0, so invoke runs instalarActualizacion; swapping the two
     * arguments between overloads silently changes which step runs.
     */
    constructor(
        file: File,
        app: App,
        actualizaciones: Actualizaciones,
        state: MutableState<*>,
        state1: MutableState<*>,
        context: Context,
        nueva: Actualizaciones.Nueva,
        state2: MutableState<*>,
    ) : this(file, app, actualizaciones, state, state1, context, nueva, state2, 0)

    override fun invoke(): Any =
        when (classId) {
            0 -> instalarActualizacion(file, app, actualizaciones, state, state1, context, nueva, state2)

            else -> descargarActualizacion(file, app, actualizaciones, state, state1, context, nueva, state2)
        }
}
