/*
 * Empties the titles, source notes and used sources, and marks loading as started.
 */
package com.zaldetec.nativa.addons.app.estrenos

internal fun reiniciarCarga() {
    Estrenos.todos = emptyList()
    Estrenos.cargando = true
    Estrenos.dichas.clear()
    Estrenos.usadas = emptySet()
}
