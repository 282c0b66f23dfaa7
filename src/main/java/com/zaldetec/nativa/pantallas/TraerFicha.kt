/*
 * Suspends while Tmdb.traer runs for the given key and returns its result.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Tmdb

suspend fun traerFicha(clave: String) = Tmdb.traer(clave)
