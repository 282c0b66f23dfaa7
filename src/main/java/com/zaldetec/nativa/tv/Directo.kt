package com.zaldetec.nativa.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Estado compartido del reproductor en directo: guarda la cola de canales y la
 * posición que se reproduce; quien abre un canal llama a [abrir].
 */
object Directo {
    /** Canal abierto: qué se reproduce y qué cola sigue. */
    var abierto: DirectoAbierto? by mutableStateOf(null)

    /**
     * Abre un canal dentro de la cola [ids] (posición [indice], con su grupo y su
     * nombre). Si ya había un canal distinto en reproducción, se anota como
     * "anterior".
     *
     * [guia] es el programa concreto que se abre; sin él, [DirectoAbierto.desde] queda a 0.
     */
    fun abrir(ids: LongArray, indice: Int, grupo: String, nombreGrupo: String, guia: ProgramaGuia? = null) {
        // On the first open the state is built from these same arguments, so the content check
        // below finds equal arrays. Only indice, programa, desde and vez are then reassigned.
        val actual = abierto ?: DirectoAbierto(ids, indice, grupo, nombreGrupo).also { abierto = it }
        val entra = ids.getOrNull(indice)
        val sale = actual.ids.getOrNull(actual.indice)
        // anterior changes only when the outgoing slot holds an id and it differs from the
        // incoming one. Reopening the same channel keeps the earlier anterior.
        if (entra != sale && sale != null) actual.anterior = sale
        // The comparison is by content, so a fresh array with identical ids keeps the current
        // grupo and nombreGrupo.
        if (!actual.ids.contentEquals(ids)) { actual.ids = ids; actual.grupo = grupo; actual.nombreGrupo = nombreGrupo }
        actual.indice = indice
        // vez rises even when the same channel is reopened, so observers see every open.
        actual.programa = guia; actual.desde = guia?.inicio ?: 0L; actual.vez++
    }

    /** Grupo y posición del canal en el que se cerró el visor. */
    var ultimo: Pair<String, Int>? = null

    fun cerrar() {
        // Read before abierto is cleared; stays null if nothing was open.
        ultimo = abierto?.let { it.grupo to it.indice }
        abierto = null
    }
}
