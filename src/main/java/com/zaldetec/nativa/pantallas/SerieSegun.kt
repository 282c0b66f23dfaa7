package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Avance
import com.zaldetec.nativa.datos.Progreso

/** Lo que el usuario ya marcó visto de UNA serie, para calcular el siguiente capítulo. */
class SerieSegun(
    val tmdb: String,
    /** proveedor con el que sigue la serie ("tmdb" | "tvdb" | el del addon) */
    val actual: String,
    val exacta: Boolean,
    val en: ReglasSeguir.EnLista,
    val vistos: List<ReglasSeguir.VistoCap>,
) {
    /** Puesto de un episodio en un proveedor, o null si no está. */
    private fun puestoEn(proveedor: String, temporada: Int, capitulo: Int): Int? =
        listaDeSeries.puestoEn(proveedor, tmdb, temporada, capitulo)

    /** El siguiente temporada/capítulo tras el visto, según el proveedor con el que sigue la
     *  serie; [visto] dice si un capítulo de la lista ya se vio. Es el cálculo de
     *  [ReglasSeguir.siguienteTras]. */
    fun siguienteTras(
        temporada: Int,
        capitulo: Int,
        proveedor: String,
        ordenProveedor: Int?,
        visto: (Int, Int) -> Boolean = { _, _ -> false },
    ): Pair<Int, Int>? = ReglasSeguir.siguienteTras(
        ReglasSeguir.VistoCap(temporada, capitulo, proveedor, ordenProveedor),
        en, actual, vistos, ::puestoEn,
    ) { sigId -> en.lista.getOrNull(sigId)?.let { visto(it.first, it.second) } ?: false }

    /** El siguiente estrictamente posterior en la lista ya cargada (sin cálculo). */
    fun despues(temporada: Int, capitulo: Int): Pair<Int, Int>? {
        val i = en.indiceDe(temporada, capitulo)
        // For the last chapter of the list, i + 1 falls past the end and getOrNull gives null
        // instead of throwing.
        return en.lista.getOrNull(i + 1)
    }

    /** El capítulo en curso, mirando también a los otros proveedores, según
     *  [ReglasSeguir.enCursoEnLista]. null = no en curso. */
    fun enCurso(temporada: Int, capitulo: Int, proveedor: String, ordenProveedor: Int?): Pair<Int, Int>? =
        ReglasSeguir.enCursoEnLista(
            ReglasSeguir.VistoCap(temporada, capitulo, proveedor, ordenProveedor),
            en, actual, ::puestoEn)

    /**
     * indiceDe gives a negative index for a chapter not in the loaded list.
     */
    fun tiene(temporada: Int, capitulo: Int): Boolean = en.indiceDe(temporada, capitulo) >= 0

    fun visto(temporada: Int, capitulo: Int): Boolean = en.visto(temporada, capitulo)

    /** Lo visto de la serie leído otra vez del progreso. */
    fun refrescar(): SerieSegun? = de(tmdb)

    companion object {
        /** Lee del progreso lo visto de una serie (claves que empiezan por "tv/<serie>:"). */
        fun de(serie: String, progreso: List<Pair<String, Avance>> = Progreso.todo()): SerieSegun? {
            val proveedor = listaDeSeries.proveedor(serie)
            // Without a chapter list for the series there is nothing to follow, so the result is
            // null.
            val listado = listaDeSeries.capitulos(serie) ?: return null
            // The colon in the prefix keeps series "12" from picking up keys of series "123",
            // which start "tv/123:".
            val prefijo = "tv/$serie:"
            val vistos = progreso.mapNotNull { (clave, avance) ->
                if (!avance.visto || !clave.startsWith(prefijo)) return@mapNotNull null
                // Keys whose season and chapter cannot be read are skipped rather than failing the
                // whole series.
                val (temporada, capitulo) = ReglasSeguir.capDe(clave) ?: return@mapNotNull null
                val (proveedorCap, ordenProveedor) = Progreso.proveedorDe(clave)
                ReglasSeguir.VistoCap(temporada, capitulo, proveedorCap, ordenProveedor)
            }
            // listado.second becomes exacta, and the same seen list feeds both the placement in
            // the loaded list and later siguienteTras calls.
            return SerieSegun(serie, proveedor, listado.second,
                ReglasSeguir.enLista(listado.first, vistos, proveedor) { prov, temporada, capitulo ->
                    listaDeSeries.puestoEn(prov, serie, temporada, capitulo) },
                vistos)
        }
    }
}
