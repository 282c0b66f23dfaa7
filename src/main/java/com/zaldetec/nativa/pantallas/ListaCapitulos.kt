package com.zaldetec.nativa.pantallas

/** De dónde salen los capítulos de las series para seguirlas. */
interface ListaCapitulos {
    /** La lista de capítulos (temporada, capítulo) en orden y si es exacta; null si no la hay. */
    fun capitulos(serie: String): Pair<List<Pair<Int, Int>>, Boolean>?

    /** (temporada, nº de episodios) según TMDb. */
    fun cuantosDeTmdb(serie: String): List<Pair<Int, Int>>?

    /** El proveedor con el que sigue la serie. */
    fun proveedor(serie: String): String

    /** Puesto del capítulo en ese proveedor, o null. */
    fun puestoEn(proveedor: String, serie: String, temporada: Int, capitulo: Int): Int?
}

/** La fuente de capítulos que se usa. */
var listaDeSeries: ListaCapitulos = SeriesDeAhora
