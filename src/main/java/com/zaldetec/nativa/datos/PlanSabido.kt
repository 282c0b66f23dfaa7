package com.zaldetec.nativa.datos

/**
 * Every field but plan has a default, so a value built without a claim keeps visto 0 and no trial;
 * creador and tvExtras may be null here.
 */
data class PlanSabido(
    /** Nombre mostrable del plan. */
    val plan: String?,
    /** Fin del plan. */
    val planHasta: Long? = null,
    /** Hay una prueba activa. */
    val enPrueba: Boolean = false,
    /** Fin de la prueba. Solo en prueba. */
    val pruebaHasta: Long? = null,
    /** Prueba ya cancelada. */
    val pruebaCancelada: Boolean = false,
    /** Plan para después del fin. */
    val despues: String? = null,
    val perfiles: Int? = null,
    val creador: Boolean? = null,
    val tvExtras: Boolean? = null,
    val conLimites: Boolean = false,
    /** Epoch de emisión del claim, en milisegundos; 0 sin claim visto. */
    val visto: Long = 0L,
    /** `null` = sin dato. */
    val ventanaFlotante: Boolean? = null,
)
