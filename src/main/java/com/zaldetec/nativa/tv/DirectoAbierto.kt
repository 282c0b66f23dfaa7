package com.zaldetec.nativa.tv

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Only the mutableStateOf-backed fields notify Compose. anterior, desde, emisionesDe and probadas
 * are plain fields and change without triggering recomposition.
 */
class DirectoAbierto(ids: LongArray, indice: Int, grupo: String, nombreGrupo: String) {
    /** La COLA actual de canales. */
    var ids by mutableStateOf(ids)
    var grupo by mutableStateOf(grupo)
    var nombreGrupo by mutableStateOf(nombreGrupo)
    /** Posición que se reproduce AHORA en la cola. */
    var indice by mutableIntStateOf(indice)
    /** Id del canal que sonaba antes (o null). */
    var anterior: Long? = null
    /** Sube en cada apertura de canal. */
    var vez by mutableIntStateOf(0)
    /** Programa concreto que se ha abierto (o null). */
    var programa by mutableStateOf<ProgramaGuia?>(null)
        /**
         * Directo.abrir sets this from the opened programme's inicio, or to 0 when no programme is
         * given.
         */
        var desde: Long = 0L
    var emisiones by mutableStateOf(LongArray(0))
    var emision by mutableIntStateOf(0)
        var emisionesDe = -1L
    /** Índices ya probados para el canal en directo. */
    val probadas = HashSet<Int>()
}
