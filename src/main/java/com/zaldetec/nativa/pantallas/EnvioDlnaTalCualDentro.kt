/*
 * Also passes each MIME string straight to the companion's norma, so the class can be used as a
 * (String) -> String function.
 */
package com.zaldetec.nativa.pantallas

internal class EnvioDlnaTalCualDentro(
    private val reglas: Conversor.Companion,
) : (String) -> String {
    override fun invoke(mime: String): String = reglas.norma(mime)
}
