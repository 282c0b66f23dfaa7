/*
 * Wraps Conversor.Companion.norma as a String-to-String function object that passes each call
 * straight through.
 */
package com.zaldetec.nativa.pantallas

internal class NormaFunction(private val cls: Conversor.Companion) : (String) -> String {
    override fun invoke(s: String): String {
        return cls.norma(s)
    }
}
