/*
 * Suspends while Tmdb.creditos runs for the given key and returns its result.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb

suspend fun creditosFicha(clave: String) = Tmdb.creditos(clave)
