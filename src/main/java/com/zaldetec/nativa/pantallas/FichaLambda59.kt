/*
 * Runs one of nine calls with no arguments. The object comes from constructors that either fix
 * classId or take it as their last parameter. Each branch casts the untyped first and second
 * fields back to the types its target needs, so the constructor used must store matching values,
 * and value is the int every target receives.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.ui.App

// Despacha a la acción elegida por classId.
class FichaLambda59 : () -> Any? {
    val classId: Int
    val value: Int
    val second: Any?
    val first: Any?

    constructor(i: Int, state: MutableIntState, state1: MutableIntState) {
        // Fixed to classId 8, which invoke handles in its else branch. state goes into second and
        // state1 into first, and that branch reads them back the same way, so
        // perfilesElegirIndice(i, state, state1) receives them in the order passed here.
        classId = 8
        value = i
        second = state
        first = state1
    }

    constructor(i: Int, o: Any?, state: State<*>, i1: Int) {
        classId = i1
        value = i
        first = o
        second = state
    }

    constructor(map: SnapshotStateMap<*, *>, s: String, i: Int) {
        // Fixed to classId 3, matching the bibliotecaAlternar branch, which reads the map from
        // second and the string from first.
        classId = 3
        second = map
        first = s
        value = i
    }

    constructor(app: App, list: List<*>, i: Int) {
        // Fixed to classId 5, matching the branch that calls editorColeccionQuitar(app, list, i)
        // with the app read from second.
        classId = 5
        first = list
        value = i
        second = app
    }

    /**
     * General form, so the caller must pair classId with fields of that branch's types; for
     * example, classId 7 needs a List in first and a MutableIntState in second.
     */
    constructor(o: Any?, o1: Any?, i: Int, i1: Int) {
        classId = i1
        first = o
        second = o1
        value = i
    }

    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val s = first as String
                val state = second as MutableIntState
                fichaSeleccionar(value, s, state)
            }
            // The List<*> cast checks only that the object is a List, not what its elements are.
            1 -> ajustesElegirPerfil(first as Perfil, second as List<*>, value)
            2 -> {
                val state = first as State<*>
                val state1 = second as State<*>
                ajustesCambiarOpcion(value, state, state1)
            }
            3 -> bibliotecaAlternar(second as SnapshotStateMap<*, *>, first as String, value)
            4 -> {
                val s = first as String
                ajustesElegirTexto(second as App, s, value)
            }
            5 -> {
                val list = first as List<*>
                editorColeccionQuitar(second as App, list, value)
            }
            6 -> {
                val state = first as MutableState<*>
                val state1 = second as MutableState<*>
                perfilesElegirAvatar(value, state, state1)
            }
            7 -> {
                val list = first as List<*>
                val state = second as MutableIntState
                perfilesElegirPerfil(value, list, state)
            }
            else -> {
                val state = second as MutableIntState
                val state1 = first as MutableIntState
                perfilesElegirIndice(value, state, state1)
            }
        }
    }
}
