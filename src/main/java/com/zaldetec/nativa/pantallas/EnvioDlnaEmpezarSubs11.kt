/*
 * Function object sending each string through Conversor.norma, for (String) -> String parameters.
 */
package com.zaldetec.nativa.pantallas

internal class EnvioDlnaEmpezarSubs11 : (String) -> String { override fun invoke(p1: String): String = Conversor.norma(p1) }
