/*
 * Focusable leaf that counts as navigable, and as its own single leaf, only while activo is true.
 */
package com.zaldetec.nativa.nav

/** Elemento enfocable del árbol de navegación. */
open class Elemento(
    nombre: String = "",
    var alPulsar: (() -> Unit)? = null,
    var alMenu: (() -> Unit)? = null,
    var activo: Boolean = true,
    var alTecla: ((Dir) -> Boolean)? = null
) : Nodo(nombre) {
    /**
     * Vertical entry into a FILA group picks this element when it is the only principal child.
     */
    var principal: Boolean = false
    override fun navegable() = activo
    override fun hojas(): List<Elemento> = if (activo) listOf(this) else emptyList()
}
