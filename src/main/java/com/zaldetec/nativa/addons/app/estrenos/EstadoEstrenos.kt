package com.zaldetec.nativa.addons.app.estrenos

/**
 * Fuentes que dieron títulos o contestaron sin nada, junto a las usadas y
 * una copia de lo dicho por cada una.
 */
internal fun estadoEstrenos(fuentes: List<FuenteEstrenos>): Triple<List<String>, List<String>, Map<String, String>> {
    // Failed sources drop out of visibles but keep their message in the map.
    val visibles = fuentes
        .filter { it.id in Estrenos.usadas || Estrenos.dichas[it.id] == "Nada en estas fechas." }
        .map { it.id }
    return Triple(visibles, Estrenos.usadas.toList(), Estrenos.dichas.toMap())
}
