/*
 * Exposes one of three profile bodies as a composable run inside a Box. Each body receives the
 * stored perfil and tamano, plus the BoxScope, a Boolean, the Composer and an Int that the caller
 * supplies in that order.
 */
package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import com.zaldetec.nativa.datos.Perfil

// Contenido componible de un perfil dentro de un Box; [tipo] elige el cuerpo que ejecuta invoke().
class ArmazonContenidoPerfil : Function4<Any?, Any?, Any?, Any?, Any?> {
    val tipo: Int
    val perfil: Perfil
    val tamano: Float

    constructor(perfil: Perfil, tamano: Float, tipo: Int) {
        this.tipo = tipo
        this.perfil = perfil
        this.tamano = tamano
    }

    /**
     * The four parameters arrive untyped and are cast by position: scope first, then the Boolean,
     * then the Composer, then the Int. Swapping them at a call site fails at runtime.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (tipo) {
            0 -> {
                val scope = p1 as BoxScope
                val booleanValue = p2 as Boolean
                val composer = p3 as Composer
                val intValue = p4 as Int
                return armazonAvatarPerfil(perfil, tamano, scope, booleanValue, composer, intValue)
            }
            1 -> {
                val scope = p1 as BoxScope
                val booleanValue = p2 as Boolean
                val composer = p3 as Composer
                val intValue = p4 as Int
                return armazonMarcoPerfil(perfil, tamano, scope, booleanValue, composer, intValue)
            }
            else -> {
                val scope = p1 as BoxScope
                val booleanValue = p2 as Boolean
                val composer = p3 as Composer
                val intValue = p4 as Int
                return armazonNombrePerfil(perfil, tamano, scope, booleanValue, composer, intValue)
            }
        }
    }
}
