/*
 * Exposes the companion's norma as a function value and returns its result for each string
 * unchanged.
 */
package com.zaldetec.nativa.pantallas

internal class NormaScFunction(private val cls: Conversor.Companion) : (String) -> String {
    override fun invoke(s: String): String {
        return cls.norma(s)
    }
}
