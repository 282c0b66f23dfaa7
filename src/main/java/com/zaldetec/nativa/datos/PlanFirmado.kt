package com.zaldetec.nativa.datos

/**
 * sabido() sets enPrueba only when pruebaHasta is non-null and drops cancelada when there is no
 * trial; emitido in seconds becomes visto in milliseconds, e.g. 120 gives 120000.
 */
data class PlanFirmado(
    val cuenta: Long,
    val plan: String,
    val hasta: Long?,
    /** Nulo salvo prueba activa. */
    val pruebaHasta: Long?,
    /** Plan para después de `hasta`. */
    val despues: String?,
    val perfiles: Int?,
    val creador: Boolean,
    val tvExtras: Boolean,
    val conLimites: Boolean,
    /** Epoch de emisión del claim, en segundos. */
    val emitido: Long,
    /** `null` = sin dato. */
    val ventanaFlotante: Boolean? = null,
) {
    /** El `visto` resultante es el epoch de emisión pasado a milisegundos. */
    fun sabido(cancelada: Boolean = false) = PlanSabido(
        plan = plan,
        planHasta = hasta,
        enPrueba = pruebaHasta != null,                // pruebaHasta SOLO en prueba
        pruebaHasta = pruebaHasta,
        pruebaCancelada = cancelada && pruebaHasta != null,
        despues = despues,
        perfiles = perfiles,
        creador = creador,
        tvExtras = tvExtras,
        conLimites = conLimites,
        visto = emitido * 1000,
        ventanaFlotante = ventanaFlotante,
    )
}
