package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.CoroutineScope

/** Cuerpo de la corrutina nueva de `unaVez`: ejecuta el trabajo y devuelve su resultado. */
internal fun <T> ejecutarTrabajoUnaVez(trabajo: suspend () -> T): suspend CoroutineScope.() -> T = { trabajo() }
