package com.zaldetec.nativa.catalogo

object ElegirTvdb {

    val CARTELES = setOf(2, 14)
    val FONDOS = setOf(3, 15)

    /** Cartel: primero en [idioma], luego en inglés. */
    fun cartel(arte: List<ArteTvdb>, idioma: String) = mejor(arte, CARTELES, listOf(idioma, "eng"))

    /** Fondo: primero en [idioma], luego sin idioma, luego en inglés. */
    fun fondo(arte: List<ArteTvdb>, idioma: String) = mejor(arte, FONDOS, listOf(idioma, null, "eng"))

    /** @param idiomas orden de preferencia; `null` en él admite arte sin idioma.
     *  Devuelve el de más puntos del primer idioma que tenga arte; si ninguno, el de más puntos de todos. */
    fun mejor(arte: List<ArteTvdb>, tipos: Set<Int>, idiomas: List<String?>): ArteTvdb? {
        val en = arte.filter { it.tipo in tipos && it.imagen.isNotEmpty() }
        // `distinct` skips checking "eng" twice when `idioma` is already "eng".
        for (idioma in idiomas.distinct())
            en.filter { it.idioma == idioma }.maxByOrNull { it.puntos }?.let { return it }
        return en.maxByOrNull { it.puntos }
    }

    fun aLinea(clave: String, a: DeTvdb): String = listOf(
        clave, a.id.toString(), a.cuando.toString(), a.idioma,
        a.cartel, a.cartelPeque, a.fondo, a.fondoPeque, a.titulo
    ).joinToString("\t") { limpio(it) }

    fun deLinea(linea: String): Pair<String, DeTvdb>? {
        val partes = linea.split('\t')
        // Needs all 9 fields and a key like "movie/12" or "tv/-3". Otherwise the line is skipped.
        if (partes.size < 9 || !Regex("(movie|tv)/-?\\d+").matches(partes[0])) return null
        val id = partes[1].toIntOrNull() ?: return null
        val cuando = partes[2].toLongOrNull() ?: return null
        // Empty fields become null again, matching `aLinea`, which writes null as "".
        return partes[0] to DeTvdb(
            id, cuando, partes[3],
            partes[4].ifEmpty { null }, partes[5].ifEmpty { null },
            partes[6].ifEmpty { null }, partes[7].ifEmpty { null }, partes[8]
        )
    }

    /**
     * Tabs and line breaks become spaces, so a value can never split a field or a record.
     */
    private fun limpio(s: String?) = (s ?: "").replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
}
