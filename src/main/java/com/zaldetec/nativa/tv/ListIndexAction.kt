/*
 * Calls an agenda handler with the captured app and list and the Int index it receives. Kind 0
 * picks the primary handler and any other kind the secondary one.
 */
package com.zaldetec.nativa.tv

import com.zaldetec.nativa.ui.App

class ListIndexAction(app: App, list: List<*>, kind: Int) : (Any?) -> Any? {
    val kind: Int = kind
    val app: App = app
    val list: Any = list

    override fun invoke(value: Any?): Any? {
        val index = value as Int
        return when (kind) {
            0 -> onAgendaListIndex(app, list as List<*>, index)
            else -> onAgendaListIndexSecondary(app, list as List<*>, index)
        }
    }
}
