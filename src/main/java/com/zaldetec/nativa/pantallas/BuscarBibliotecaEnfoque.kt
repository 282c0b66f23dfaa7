/*
 * Binds the App and an EnlaceSuelto.Dudoso into a no-argument function; kind 0 calls
 * lambdaEnlaceA, and other kinds call lambdaEnlaceB.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.ui.App

class BuscarBibliotecaEnfoque(
    private val app: App,
    private val dudoso: EnlaceSuelto.Dudoso,
    private val kind: Int
) : () -> Any? { override fun invoke(): Any? = when (kind) { 0 -> lambdaEnlaceA(app, dudoso); else -> lambdaEnlaceB(app, dudoso) } }
