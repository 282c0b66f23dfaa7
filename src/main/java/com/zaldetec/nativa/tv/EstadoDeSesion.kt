package com.zaldetec.nativa.tv

import com.zaldetec.nativa.addons.AceStream

import kotlinx.coroutines.CoroutineScope

/** Consulta el estado de la sesión de AceStream. */
class EstadoDeSesion(private val s: AceStream.Sesion) : suspend (CoroutineScope) -> Any? {
    /**
     * Ignores the scope and returns AceStream.estado's result for this session.
     */
    override suspend operator fun invoke(p1: CoroutineScope): Any? = com.zaldetec.nativa.addons.AceStream.estado(s)
}
