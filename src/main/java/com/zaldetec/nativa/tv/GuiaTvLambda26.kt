/*
 * Holds values for one of three deferred calls: guiaTvLista, pantallaTvGuia or piezasLista. Each
 * constructor fixes classId and packs its arguments into shared slots, so field names do not
 * always describe what the fields hold.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.piezasLista

class GuiaTvLambda26 : Function0<Any?> {
    @JvmField val classId: Int

    /**
     * Holds the App for ids 0 and 2 and the ProgramaGuia for id 1.
     */
    @JvmField val primero: Any?

    @JvmField val titulo: String

    /**
     * Holds the LongArray of ids for ids 0 and 1, and the list for id 2.
     */
    @JvmField val segundo: Any?

    @JvmField val indice: Int

    /**
     * Holds the catalogue String for ids 0 and 1, and the tap callback for id 2.
     */
    @JvmField val tercero: Any?

    constructor(
        app: App,
        titulo: String,
        lista: List<*>,
        i: Int,
        alPulsar: Function1<*, *>,
    ) {
        this.classId = 2
        this.primero = app
        this.titulo = titulo
        this.segundo = lista
        this.indice = i
        this.tercero = alPulsar
    }

    constructor(
        app: App,
        ids: LongArray,
        i: Int,
        servidor: String,
        catalogo: String,
    ) {
        // For ids 0 and 1 the server string is stored in titulo, so the callees receive it in
        // their server position.
        this.classId = 0
        this.primero = app
        this.segundo = ids
        this.indice = i
        this.titulo = servidor
        this.tercero = catalogo
    }

    constructor(ids: LongArray, i: Int, servidor: String, catalogo: String, guia: ProgramaGuia) {
        this.classId = 1
        this.segundo = ids
        this.indice = i
        this.titulo = servidor
        this.tercero = catalogo
        this.primero = guia
    }

    override operator fun invoke(): Any? = when (classId) {
        0 -> {
            val app = primero as App
            val ids = segundo as LongArray
            val catalogo = tercero as String
            guiaTvLista(app, ids, indice, titulo, catalogo)
        }
        1 -> {
            val ids = segundo as LongArray
            val catalogo = tercero as String
            val guia = primero as ProgramaGuia
            pantallaTvGuia(ids, indice, titulo, catalogo, guia)
        }
        else -> {
            val app = primero as App
            val lista = segundo as List<*>
            val alPulsar = tercero as Function1<*, *>
            piezasLista(app, titulo, lista, indice, alPulsar)
        }
    }
}
