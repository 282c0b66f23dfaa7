package com.zaldetec.nativa.pantallas

/**
 * Traductor de numeración entre temporada/capítulo del catálogo («puesto») y los números de la fuente
 * (TMDb) que usan los enlaces. Si la serie no tiene datos de traducción, los números salen idénticos.
 */
object NumeracionDeEnlaces {

    private fun listas(id: String): Pair<List<Pair<Int, Int>>, List<Pair<Int, Int>>>? {
        if (id.startsWith("-")) return null
        val p = try { listaDeSeries.proveedor(id) } catch (_: Exception) { return null }
        if (p == "") return null
        val puesto = listaDeSeries.capitulos(id)?.first?.takeIf { it.isNotEmpty() } ?: return null
        val temporadas = listaDeSeries.cuantosDeTmdb(id) ?: return null
        if (temporadas.none { it.first > 0 && it.second > 0 }) return null
        return Pair(puesto, temporadas)
    }

    /** (temporada, capítulo «puesto») del catálogo → número de la fuente (TMDb). */
    fun aTmdb(id: String, s: Int, e: Int): Pair<Int, Int> {
        val (puesto, temporadas) = listas(id) ?: return Pair(s, e)
        val idx = puesto.indexOf(Pair(s, e))
        if (idx < 0) return Pair(s, e)
        return ReglasSeguir.dePuesto(temporadas, idx + 1) ?: Pair(s, e)
    }

    /** Mapa temporada → capítulos de TMDb → numeración «puesto» del catálogo. */
    fun deTmdb(id: String, snap: Map<Int, Set<Int>>?): Map<Int, Set<Int>>? {
        if (snap.isNullOrEmpty()) return snap
        val (puesto, temporadas) = listas(id) ?: return snap
        val out = HashMap<Int, HashSet<Int>>()
        for ((tt, caps) in snap) for (ep in caps) {
            val abs = ReglasSeguir.puestoPorCuantos(temporadas, tt, ep)
            val (pt, pe) = abs?.let { puesto.getOrNull(it - 1) } ?: Pair(tt, ep)
            out.getOrPut(pt) { HashSet() }.add(pe)
        }
        return out
    }
}
