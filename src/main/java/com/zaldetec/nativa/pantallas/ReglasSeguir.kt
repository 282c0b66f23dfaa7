package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Avance

/**
 * Las reglas del siguiente capítulo, sin red ni pantalla: leer las claves del progreso, montar la
 * lista de capítulos de una serie, pasar de un proveedor a otro por el puesto (el número absoluto
 * del capítulo) y decidir cuál toca después de uno visto.
 */
object ReglasSeguir {

    /** Un capítulo visto, con el proveedor con que se vio y su puesto en él, si se sabe. */
    data class VistoCap(val temporada: Int, val capitulo: Int, val proveedor: String, val ordenProveedor: Int?)

    /** La lista de capítulos del proveedor actual y cuáles de ellos están vistos (por índice). */
    class EnLista(val lista: List<Pair<Int, Int>>, val vistos: Set<Int>) {
        /** Índice del capítulo en la lista; -1 si no está. */
        fun indiceDe(temporada: Int, capitulo: Int): Int = lista.indexOf(Pair(temporada, capitulo))

        fun visto(temporada: Int, capitulo: Int): Boolean = indiceDe(temporada, capitulo) in vistos
    }

    /** "tv/1399:2x5" → (2, 5); null si la clave no es de un capítulo. */
    fun capDe(clave: String): Pair<Int, Int>? {
        val cap = clave.substringAfter(':', "")
        val t = cap.substringBefore('x', "").toIntOrNull() ?: return null
        val e = cap.substringAfter('x', "").toIntOrNull() ?: return null
        return Pair(t, e)
    }

    /** Lo más reciente primero; a igual momento, la temporada y el capítulo más altos. */
    fun ordenar(vivas: List<Pair<String, Avance>>, cuando: (Avance) -> Long): List<Pair<String, Avance>> =
        vivas.sortedWith(compareByDescending<Pair<String, Avance>> { cuando(it.second) }
            .thenByDescending { capDe(it.first)?.first ?: -1 }
            .thenByDescending { capDe(it.first)?.second ?: -1 })

    /**
     * Temporadas (número, números de sus capítulos o null, cuántos tiene) → lista de capítulos en
     * orden, sin la temporada 0. Sin números se cuentan del 1 al total. La lista es exacta si
     * todas las temporadas traían sus números.
     */
    fun listaDe(temporadas: List<Triple<Int, List<Int>?, Int?>>): Pair<List<Pair<Int, Int>>, Boolean> {
        val validas = temporadas.filter { it.first > 0 }.sortedBy { it.first }
        val lista = validas.flatMap { (t, numeros, cuantos) ->
            (numeros ?: (1..(cuantos ?: 0)).toList()).map { Pair(t, it) }
        }
        return Pair(lista, validas.all { it.second != null })
    }

    /** Puesto (desde 1) → (temporada, capítulo) según cuántos capítulos tiene cada temporada. */
    fun dePuesto(temporadas: List<Pair<Int, Int>>, puesto: Int): Pair<Int, Int>? {
        if (puesto < 1) return null
        var resto = puesto
        for ((t, cuantos) in temporadas.filter { it.first > 0 }.sortedBy { it.first }) {
            if (resto <= cuantos) return Pair(t, resto)
            resto -= cuantos
        }
        return null
    }

    /** (temporada, capítulo) → su puesto (desde 1) según cuántos tiene cada temporada; null si no cabe. */
    fun puestoPorCuantos(temporadas: List<Pair<Int, Int>>, temporada: Int, capitulo: Int): Int? {
        if (temporada < 1 || capitulo < 1) return null
        var antes = 0
        for ((t, cuantos) in temporadas.filter { it.first > 0 }.sortedBy { it.first }) {
            if (t == temporada) return if (capitulo <= cuantos) antes + capitulo else null
            antes += cuantos
        }
        return null
    }

    /**
     * Índice en la lista del capítulo visto: con el proveedor actual, el suyo; con otro, el del
     * mismo puesto.
     */
    private fun indiceEn(v: VistoCap, lista: List<Pair<Int, Int>>, actual: String,
                         puestoEn: (String, Int, Int) -> Int?): Int {
        if (v.proveedor == actual) return lista.indexOf(Pair(v.temporada, v.capitulo))
        val puesto = v.ordenProveedor ?: puestoEn(v.proveedor, v.temporada, v.capitulo) ?: return -1
        return if (puesto in 1..lista.size) puesto - 1 else -1
    }

    /** Coloca lo visto en la lista del proveedor actual. */
    fun enLista(lista: List<Pair<Int, Int>>, vistos: List<VistoCap>, actual: String,
                puestoEn: (String, Int, Int) -> Int?): EnLista =
        EnLista(lista, vistos.map { indiceEn(it, lista, actual, puestoEn) }.filter { it >= 0 }.toSet())

    /** El capítulo de la lista que corresponde al que está en curso; null si no está. */
    fun enCursoEnLista(v: VistoCap, en: EnLista, actual: String,
                       puestoEn: (String, Int, Int) -> Int?): Pair<Int, Int>? =
        en.lista.getOrNull(indiceEn(v, en.lista, actual, puestoEn))

    /** El primero tras el visto que no esté visto ([vistoId] mira por índice); null si no queda. */
    fun siguienteTras(v: VistoCap, en: EnLista, actual: String, vistos: List<VistoCap>,
                      puestoEn: (String, Int, Int) -> Int?, vistoId: (Int) -> Boolean): Pair<Int, Int>? {
        val i = indiceEn(v, en.lista, actual, puestoEn)
        if (i < 0) return null
        val hechos = enLista(en.lista, vistos, actual, puestoEn).vistos
        for (j in i + 1 until en.lista.size) if (j !in hechos && !vistoId(j)) return en.lista[j]
        return null
    }
}
