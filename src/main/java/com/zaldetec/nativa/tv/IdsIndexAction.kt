/*
 * Passes a clicked Int index to one of two handlers, chosen by constructor parameter order. The
 * order (app, ids, text) gives kind 0, the agenda handler, and (ids, app, text) gives kind 1, the
 * screen handler.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class IdsIndexAction : (Any?) -> Any? {
    val kind: Int
    val app: App
    val ids: LongArray
    val text: String

    constructor(app: App, ids: LongArray, text: String) {
        kind = 0
        this.app = app
        this.ids = ids
        this.text = text
    }

    override fun invoke(value: Any?): Any? {
        val index = value as Int
        return when (kind) {
            0 -> onAgendaIdsIndex(app, ids, text, index)
            else -> onPantallaIdsIndex(app, ids, text, index)
        }
    }

    constructor(ids: LongArray, app: App, text: String) {
        kind = 1
        this.ids = ids
        this.app = app
        this.text = text
    }
}
