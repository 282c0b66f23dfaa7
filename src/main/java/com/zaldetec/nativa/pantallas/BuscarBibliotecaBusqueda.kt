/*
 * Holds an index, a list and a text as a no-argument function; kind 0 runs lambdaBusquedaA, and
 * any other kind runs lambdaBusquedaB.
 */
package com.zaldetec.nativa.pantallas

class BuscarBibliotecaBusqueda(
    private val index: Int,
    private val items: List<*>,
    private val texto: String,
    private val kind: Int
) : () -> Any? { override fun invoke(): Any? = when (kind) { 0 -> lambdaBusquedaA(index, items, texto); else -> lambdaBusquedaB(index, items, texto) } }
