/*
 * Immutable addon entry made of url and nombre, with boolean options that all default to false and
 * an optional codigo that defaults to null.
 */
package com.zaldetec.nativa.addons

data class AddonPuesto(
    val url: String,
    val nombre: String,
    val codigo: String? = null,
    val sinFiltros: Boolean = false,
    val sinOrden: Boolean = false,
    val desactivado: Boolean = false,
    val conTexto: Boolean = false,
    val gestorAuto: Boolean = false,
) {
    /** Oculto cuando lleva código. */
    val oculto get() = codigo != null
}
