/*
 * Turns a composable that takes the app, a text and a flags integer into a two-argument function
 * object, picking among four text bodies by tipo.
 */
package com.zaldetec.nativa.ui

import androidx.compose.runtime.Composer
import com.zaldetec.nativa.tv.misListasTexto
import com.zaldetec.nativa.tv.misListasTextoSecundario

// Contenido componible de la app con un texto; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonTextoApp : Function2<Any?, Any?, Any?> {
    val tipo: Int
    val app: App
    val texto: String
    val cambios: Int

    constructor(app: App, texto: String, cambios: Int, tipo: Int) {
        this.tipo = tipo
        this.app = app
        this.texto = texto
        this.cambios = cambios
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The Composer and Int are cast once because every branch takes them; any tipo other than
        // 0 to 2 uses armazonTextoSecundario.
        val composer = p1 as Composer
        val intValue = p2 as Int
        return when (tipo) {
            0 -> armazonText(app, texto, cambios, composer, intValue)
            1 -> misListasTexto(app, texto, cambios, composer, intValue)
            2 -> misListasTextoSecundario(app, texto, cambios, composer, intValue)
            else -> armazonTextoSecundario(app, texto, cambios, composer, intValue)
        }
    }
}
