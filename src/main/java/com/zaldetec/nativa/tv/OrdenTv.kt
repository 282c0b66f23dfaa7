package com.zaldetec.nativa.tv

/**
 * Reglas puras de orden y selección de las listas del TV nativo.
 */
object OrdenTv {

    /**
     * Guías a probar: con [filtradoBase] solo las del catálogo; si no, las del
     * catálogo seguidas de las sin contenido, sin repetir.
     */
    fun guiasPorProbar(
        guiasCatalogo: List<String>,
        sinContenido: List<String>,
        filtradoBase: Boolean,
    ): List<String> = if (filtradoBase) guiasCatalogo
        else (guiasCatalogo + sinContenido).distinct()

    /** Listas ordenadas según [orden], sin las apagadas. */
    fun encendidas(
        list: List<String>,
        orden: List<String>,
        apagadas: Set<String>,
    ): List<String> = ordenar(list, orden).filter { it !in apagadas }

    /**
     * Ordena [ids] según su posición en [orden]; las que no aparecen en
     * [orden] van al final, conservando su orden original.
     */
    fun ordenar(ids: List<String>, orden: List<String>): List<String> =
        ids.sortedBy { orden.indexOf(it).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }

    /**
     * Posiciones de [ids] cuyo número es [numero]. Con [soloLetras], solo la
     * posición `numero - 1`, si está en rango y tiene número.
     */
    fun sitiosConNumero(
        ids: List<Int?>,
        numero: Int,
        soloLetras: Boolean,
    ): List<Int> = if (soloLetras) {
        // Here numero is a 1-based position: numero 3 picks index 2, only if that slot holds a
        // non-null number.
        listOfNotNull((numero - 1).takeIf { it in ids.indices && ids[it] != null })
    } else {
        ids.indices.filter { ids[it] == numero }
    }

    /** Devuelve [elegida] si no está vacía y figura en [disponibles]; si no, null. */
    fun elegida(elegida: String?, disponibles: Collection<String>): String? = when {
        // An empty name is rejected even when disponibles contains it.
        elegida != null && elegida.isNotEmpty() && elegida in disponibles ->
            elegida
        else -> null
    }

    /**
     * Separa [raw] ("a;b;c") en grupos recortados, sin vacíos ni repetidos; si
     * no queda ninguno, devuelve `[""]`.
     */
    fun grupos(raw: String): List<String> =
        raw.split(';').map(String::trim).filter(String::isNotEmpty)
            .distinct().ifEmpty { listOf("") }

    /**
     * Intercambia [id] con el elemento que está [delta] lugares más allá y
     * devuelve la lista resultante, o null si [id] no existe o el destino queda
     * fuera de rango.
     */
    fun mover(list: List<String>, id: String, delta: Int): List<String>? {
        val i = list.indexOf(id)
        val j = i + delta
        if (i < 0 || j !in list.indices) return null
        // Swapping on a copy leaves the caller's list unchanged.
        val out = ArrayList(list)
        val tmp = out[j]
        out[j] = out[i]
        out[i] = tmp
        return out
    }

    /**
     * Desde [desde], avanza de a [paso] en círculo sobre [encendidas]
     * posiciones hasta hallar una que cumpla [esValido], sin volver a [desde].
     * Devuelve esa posición, o null si hay menos de dos o ninguna cumple.
     */
    fun siguienteCanal(desde: Int, encendidas: Int, paso: Int,
                       esValido: (Int) -> Boolean): Int? {
        // With fewer than two positions there is nothing else to move to.
        if (encendidas < 2) return null
        var pos = desde
        // At most encendidas - 1 tries, so the loop always ends even if nothing matches.
        repeat(encendidas - 1) {
            // Adding encendidas before the second modulo keeps negative steps in range: from 0
            // with paso -1 and 5 positions, (-1 % 5 + 5) % 5 = 4.
            pos = ((pos + paso) % encendidas + encendidas) % encendidas
            if (esValido(pos)) return pos
        }
        return null
    }
}
