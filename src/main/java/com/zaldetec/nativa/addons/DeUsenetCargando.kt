/*
 * Adds nombre to v.cargando and returns the Boolean that this add call gives back.
 */
package com.zaldetec.nativa.addons

internal class DeUsenetCargando(
    private val v: Enlaces.EnVivo,
    private val nombre: String,
) {
    suspend operator fun invoke(): Boolean = v.cargando.add(nombre)
}
