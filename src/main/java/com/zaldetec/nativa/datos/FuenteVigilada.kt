/*
 * Stores the settings of a periodically polled source, keeping each constructor argument unchanged
 * under a shorter property name.
 */
package com.zaldetec.nativa.datos

/** Una fuente que se consulta periódicamente, con su ritmo y sus condiciones. */
class FuenteVigilada(
    val nombre: String,
    intervaloMs: Long,
    esperaTrasAviso: Long? = 0L,
    quitarPrimeraVuelta: Boolean = false,
    pausaSiElUsuarioSeVa: Long = 15 * 60_000L,
    soloConRed: Boolean = true,
    pausaSiVieneDeTras: Long? = null,
    tambienViendo: Boolean = false,
    val tambienDetras: Boolean = false,
) {
    val cada: Long = intervaloMs
    /**
     * Nullable, and 0L unless given; alVolverTras instead starts as null when its argument is
     * omitted.
     */
    val primera: Long? = esperaTrasAviso
    val alVolverTras: Long? = pausaSiVieneDeTras
    val deRed: Boolean = soloConRed
    /**
     * Taken from pausaSiElUsuarioSeVa, which defaults to 15 * 60_000L = 900000 ms.
     */
    val tope: Long = pausaSiElUsuarioSeVa
    val fueraDelCupo: Boolean = quitarPrimeraVuelta
    val soloViendo: Boolean = tambienViendo
}
