/*
 * Adapts a composable call that takes a Composer and an Int into a two-argument function object.
 * It forwards the stored app, Modifier and two flag integers to one of two bodies, and tipo
 * decides which one runs.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Contenido componible de la app con un Modifier; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonBloqueApp : Function2<Any?, Any?, Any?> {
    val tipo: Int
    val app: App
    val modifier: Modifier
    val cambios: Int
    val porDefecto: Int

    constructor(app: App, modifier: Modifier, cambios: Int, porDefecto: Int, tipo: Int) {
        this.tipo = tipo
        this.app = app
        this.modifier = modifier
        this.cambios = cambios
        this.porDefecto = porDefecto
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Only 0 selects the main body; any other tipo, negative values included, falls through to
        // the secondary one.
        when (tipo) {
            0 -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                return armazonBloqueAppPrincipal(app, modifier, cambios, porDefecto, composer, intValue)
            }
            else -> {
                val composer = p1 as Composer
                val intValue = p2 as Int
                return armazonBloqueAppSecundario(app, modifier, cambios, porDefecto, composer, intValue)
            }
        }
    }
}
