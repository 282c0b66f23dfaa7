/*
 * Captures a list, index, app, action and one extra value, and draws a list layer when invoked
 * with a Capa, a Composer and an Int. Ids 0 and 1 draw the guide's or the screen's list layer, and
 * any other id calls encimaDelDirectoCapa. The extra value is typed Serializable so it can hold
 * either a title String or a LongArray of ids.
 */
package com.zaldetec.nativa.tv

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import java.io.Serializable

// Composable lambda #7
class GuiaTvLambda7 : Function3<Any?, Any?, Any?, Any?> {
    @JvmField val classId: Int

    @JvmField val indice: Int

    @JvmField val app: App

    @JvmField val accion: Function1<*, *>

    @JvmField val lista: List<*>

    /**
     * Holds the title for ids 0 and 1 and the ids array for the first constructor's id 2, and each
     * branch casts it back.
     */
    @JvmField val dato: Serializable

    constructor(
        indice: Int,
        app: App,
        accion: TvLambda14,
        lista: List<*>,
        ids: LongArray,
    ) {
        this.classId = 2
        this.indice = indice
        this.app = app
        // The field is typed as a one-argument function, so a TvLambda14 must be one; the else
        // branch casts the field back to TvLambda14.
        this.accion = accion
        this.lista = lista
        this.dato = ids
    }

    constructor(
        lista: List<*>,
        indice: Int,
        app: App,
        accion: Function1<*, *>,
        titulo: String,
        classId: Int,
    ) {
        this.classId = classId
        this.lista = lista
        this.indice = indice
        this.app = app
        this.accion = accion
        this.dato = titulo
    }

    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? = when (classId) {
        0 -> {
            val titulo = dato as String
            val capa = p1 as Capa
            val composer = p2 as Composer?
            val intValue = p3 as Int
            guiaTvCapaLista(lista, indice, app, accion, titulo, capa, composer, intValue)
        }
        1 -> {
            val titulo = dato as String
            val capa = p1 as Capa
            val composer = p2 as Composer?
            val intValue = p3 as Int
            pantallaTvCapaLista(lista, indice, app, accion, titulo, capa, composer, intValue)
        }
        else -> {
            val lambda = accion as TvLambda14
            val ids = dato as LongArray
            val capa = p1 as Capa
            val composer = p2 as Composer?
            val intValue = p3 as Int
            encimaDelDirectoCapa(indice, app, lambda, lista, ids, capa, composer, intValue)
        }
    }
}
