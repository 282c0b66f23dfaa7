package com.zaldetec.nativa.datos

/**
 * Reglas puras y testeables del historial:
 *
 *  - [aSubir] — hora que se sube, acotada por un tope opcional.
 *  - [alGuardar] — respuesta a un empuje: las claves enviadas quedan guardadas o se descartan.
 *  - [alLlegar] — llegada del historial remoto: quita de la base las claves que llegaron.
 *  - [cambiadas] — comparación base/actual.
 */
object ReglasHoras {

    /** [hora], acotada por [tope] cuando este existe y es positivo. */
    fun aSubir(hora: Long, tope: Long?): Long =
        minOf(hora, tope?.takeIf { it > 0L } ?: hora)

    /** Las claves enviadas pasan a la hora del servidor, salvo las excluidas, que se quitan. */
    fun alGuardar(
        alteradas: Map<String, Long>,
        enviadas: Set<String>,
        excluidas: Set<String>,
        horaServidor: Long
    ): Map<String, Long> {
        // Copies into a new map that keeps the input order, so the caller's map is never modified.
        val nuevas = LinkedHashMap(alteradas)
        for (clave in enviadas) {
            // Sent keys missing from alteradas are added too. Example: {a=5}, enviadas {a,b,c},
            // excluidas {b}, server time 9 gives {a=9, c=9}.
            if (clave in excluidas) nuevas.remove(clave) else nuevas[clave] = horaServidor
        }
        return nuevas
    }

    /** Quita de [baseActual] las claves de [llegadas]. */
    fun alLlegar(baseActual: Map<String, Long>, llegadas: Set<String>): Map<String, Long> =
        baseActual - llegadas

    /** Las claves cuyo valor difiere entre la base y la actual, incluidas las que faltan en una de ellas. */
    fun cambiadas(base: Map<String, String>, actual: Map<String, String>): Set<String> =
        (base.keys + actual.keys).filter { base[it] != actual[it] }.toSet()
}
