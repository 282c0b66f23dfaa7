/*
 * Holds an optional Obra together with a flag defaulting to false.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Obra

internal class PrimeraDeInicio(val obra: Obra?, val esperando: Boolean = false)
