package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import kotlinx.coroutines.Deferred

/**
 * Espera a que termine [a] y después pide el logo de [clave].
 */
suspend fun logoFicha(a: Deferred<*>, clave: String): Logo? {
    // If [a] failed, await rethrows its exception and the logo is never requested.
    a.await()
    return Tmdb.logo(clave)
}
