/*
 * Holds the catalog filter settings and converts them to and from a string-keyed map. aMapa writes
 * each field under a fixed key, and de reads those same keys back, falling back to defaults when a
 * value is missing or of the wrong type. puestos counts the active filters, and alguno is derived
 * from that count. copia gives a copy whose collections can be edited without touching the
 * original.
 */
package com.zaldetec.nativa.catalogo

/**
 * Filtros del catálogo. Se serializan con [aMapa] y se leen con [de],
 * usando las mismas claves en ambos sentidos.
 */
class Filtros(
    /** Géneros a incluir. */
    var generos: MutableList<String> = mutableListOf(),
    /** Se guarda como `todos_los_generos`. */
    var todos: Boolean = true,
    /** Géneros a excluir. */
    var sinGeneros: MutableList<String> = mutableListOf(),
    /** IDs de plataforma. */
    var plataformas: MutableList<Int> = mutableListOf(),
    /** id de plataforma (texto) a nombre legible. */
    var nombresPlataformas: MutableMap<String, String> = mutableMapOf(),
    var desde: Int? = null,
    var hasta: Int? = null,
    /** 0 = sin mínimo. */
    var nota: Double = 0.0,
    /** 0 = sin mínimo. */
    var votos: Int = 0,
    var idioma: String = "",
    /** min..max; null = sin rango. */
    var duracion: Pair<Int, Int>? = null,
    var addon: String? = null,
) {
    /** ¿Algún filtro puesto? */
    val alguno: Boolean
        get() = puestos > 0

    val puestos: Int
        get() = listOf(generos.isNotEmpty(), sinGeneros.isNotEmpty(), plataformas.isNotEmpty(),
            desde != null, hasta != null, nota > 0.0, votos > 0, idioma.isNotEmpty(), duracion != null)
            .count { it }

    /**
     * The lists and map are copied, so later edits to this filter don't change the returned map.
     * duracion is written as a two-element list of min and max, or null.
     */
    fun aMapa(): Map<String, Any?> {
        val mapa = linkedMapOf<String, Any?>(
            "generos" to generos.toList(),
            "todos_los_generos" to todos,
            "sin_generos" to sinGeneros.toList(),
            "plataformas" to plataformas.toList(),
            "nombres_plataformas" to nombresPlataformas.toMap(),
            "desde" to desde,
            "hasta" to hasta,
            "nota" to nota,
            "votos" to votos,
            "idioma" to idioma,
            "duracion" to duracion?.let { listOf(it.first, it.second) },
        )
        // The key is only present when addon is set, and de reads an absent key as null.
        addon?.let { mapa["addon"] = it }
        return mapa
    }

    companion object {
        /** Número o texto numérico a entero; null si no se puede. */
        private fun entero(o: Any?): Int? = when (o) {
            is Number -> o.toInt()
            // Any other value is parsed from its text as a Double and truncated, so "2010.9" gives
            // 2010 and "abc" gives null.
            null -> null
            else -> o.toString().toDoubleOrNull()?.toInt()
        }

        /**
         * A null map gives a default Filtros. desde and hasta of zero or less become null, meaning
         * no limit. nota is only read from a Number, not from numeric text. duracion needs exactly
         * two elements, and an element that can't be parsed becomes 0.
         */
        fun de(map: Map<*, *>?): Filtros {
            if (map == null) return Filtros()
            return Filtros(
                generos = (map["generos"] as? List<*>)?.map { it.toString() }?.toMutableList() ?: mutableListOf(),
                todos = map["todos_los_generos"] as? Boolean ?: true,
                sinGeneros = (map["sin_generos"] as? List<*>)?.map { it.toString() }?.toMutableList() ?: mutableListOf(),
                plataformas = (map["plataformas"] as? List<*>)?.mapNotNull { entero(it) }?.toMutableList() ?: mutableListOf(),
                nombresPlataformas = (map["nombres_plataformas"] as? Map<*, *>)?.entries
                    ?.associate { it.key.toString() to it.value.toString() }?.toMutableMap() ?: mutableMapOf(),
                desde = entero(map["desde"])?.let { if (it > 0) it else null },
                hasta = entero(map["hasta"])?.let { if (it > 0) it else null },
                nota = (map["nota"] as? Number)?.toDouble() ?: 0.0,
                votos = entero(map["votos"]) ?: 0,
                idioma = map["idioma"]?.toString() ?: "",
                duracion = (map["duracion"] as? List<*>)?.takeIf { it.size == 2 }?.let { Pair(entero(it[0]) ?: 0, entero(it[1]) ?: 0) },
                addon = map["addon"]?.toString(),
            )
        }
    }

    /**
     * The collections are copied. The Pair and the strings are shared, since they are not changed
     * in place.
     */
    fun copia(): Filtros = Filtros(
        generos = generos.toMutableList(), todos = todos, sinGeneros = sinGeneros.toMutableList(),
        plataformas = plataformas.toMutableList(), nombresPlataformas = nombresPlataformas.toMutableMap(),
        desde = desde, hasta = hasta, nota = nota, votos = votos, idioma = idioma,
        duracion = duracion, addon = addon,
    )
}
