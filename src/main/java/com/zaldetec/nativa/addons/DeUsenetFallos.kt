/*
 * Copies every (titulo, motivo) pair into v.fallos, naming each one after the add-on and the
 * title; e.g. nombre "A" and titulo "S" give "A · S".
 */
package com.zaldetec.nativa.addons

internal class DeUsenetFallos(
    private val errores: List<Pair<String, String>>,
    private val v: Enlaces.EnVivo, private val nombre: String,
) {
    suspend operator fun invoke() {
        errores.forEach { (titulo, motivo) ->
            v.fallos.add("$nombre · $titulo" to motivo)
        }
    }
}
