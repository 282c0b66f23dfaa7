package com.zaldetec.nativa.datos

/** Una fuente que se consulta periódicamente, con su ritmo y sus condiciones. */
class FuenteVigilada(
    val nombre: String,
    val cada: Long,
    val primera: Long? = 0L,
    val tambienDetras: Boolean = false,
    val alVolverTras: Long? = null,
    val deRed: Boolean = true,
    val tope: Long = 15 * 60_000L,
    val fueraDelCupo: Boolean = false,
    val soloViendo: Boolean = false,
)
