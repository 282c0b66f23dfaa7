/*
 * Holds an owner, a subject and a kind, and when called with a scope, the Composer and change
 * bits, renders one of five rows or layers. Kinds 0 to 3 need a RowScope and any other kind a
 * Capa.
 */
package com.zaldetec.nativa.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Medidas

class PairContent : (Any?, Any?, Any?) -> Any? {
    val kind: Int
    val owner: Any?
    val subject: Any?

    constructor(kind: Int, app: App, subject: Any?) {
        this.kind = kind
        owner = app
        this.subject = subject
    }

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        return when (kind) {
            0 -> AgendaRowContent(subject as Medidas, owner as App, scope as RowScope, composer as Composer, changed as Int)
            1 -> AjustesTvRowContent(subject as Function0<*>, owner as App, scope as RowScope, composer as Composer, changed as Int)
            2 -> MisListasStateRow(subject as Medidas, owner as MutableState<*>, scope as RowScope, composer as Composer, changed as Int)
            3 -> MiListaRow(owner as App, subject as MiLista, scope as RowScope, composer as Composer, changed as Int)
            else -> MisListasCapa(owner as App, subject as String, scope as Capa, composer as Composer, changed as Int)
        }
    }

    /**
     * This untyped constructor serves kind 2, where owner is a MutableState rather than an App.
     * When the second argument is an App, the other overload is chosen.
     */
    constructor(kind: Int, subject: Any?, owner: Any?) {
        this.kind = kind
        this.subject = subject
        this.owner = owner
    }
}
