/*
 * Turns the companion's norma into a plain String-to-String function, handing each MIME string
 * straight to it.
 */
package com.zaldetec.nativa.pantallas

internal class EnvioDlnaTalCualAudio(
    private val reglas: Conversor.Companion,
) : (String) -> String {
    override fun invoke(mime: String): String = reglas.norma(mime)
}
