package com.zaldetec.nativa.catalogo

import kotlinx.coroutines.withContext

/** Envuelve una [Fuente] para que sus peticiones se hagan en el contexto [Tmdb.DePlayerStream]. */
class EnPlayerStream(private val de: Fuente) : Fuente {
    /**
     * Only mas switches context; the state reads below go straight to the wrapped source.
     */
    override suspend fun mas(n: Int) = withContext(Tmdb.DePlayerStream()) { de.mas(n) }
    override val hayMas get() = de.hayMas
    override val fallo get() = de.fallo
    override val total get() = de.total
}
