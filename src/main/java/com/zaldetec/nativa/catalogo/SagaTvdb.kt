package com.zaldetec.nativa.catalogo

/**
 * Lo que TheTVDB sabe de una saga: su nombre, su resumen (en el idioma pedido
 * y en inglés) y sus partes, junto al idioma y el momento en que se guardó.
 */
data class SagaTvdb(
    val id: Int,
    val cuando: Long,
    val idioma: String,
    val nombre: String? = null,
    val nombreEn: String? = null,
    val resumen: String? = null,
    val resumenEn: String? = null,
    val partes: List<ParteSaga> = emptyList(),
) {
    /**
     * Falls back to the English summary, then to an empty string, so callers never get null.
     */
    val sinopsis: String get() = resumen ?: resumenEn ?: ""
    val titulo: String get() = ElegirFichaTvdb.nombreSaga(nombre ?: nombreEn)

    // Vale una semana (en segundos) y solo para el mismo idioma.
    fun vigente(ahora: Long, idioma: String): Boolean =
        ahora - cuando < 604800L && this.idioma == idioma
}
