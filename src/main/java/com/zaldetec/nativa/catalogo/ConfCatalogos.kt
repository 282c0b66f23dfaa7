package com.zaldetec.nativa.catalogo

/**
 * La config completa de los catálogos; [aMapa] da su forma para guardar.
 * [sobran] se guarda junto a [lista], pero [deId] no la consulta.
 */
class ConfCatalogos(
    val lista: MutableList<Catalogo>,
    var disposicion: String,
    var ocultarVistos: Boolean,
    val carrusel: MutableList<String>,
    val colecciones: MutableList<ColeccionConf>,
    val sobran: MutableList<Catalogo> = mutableListOf(),
) {
    fun aMapa(): Map<String, Any> {
        // A linked map keeps keys in insertion order. Sobran entries are written after lista, so
        // they persist even though deId never finds them.
        val salida = linkedMapOf<String, Any>(
            "v" to 3,
            "lista" to (lista + sobran).map { it.aMapa() },
            "disposicion" to disposicion,
            "ocultar_vistos" to ocultarVistos,
            "carrusel" to carrusel.toList(),
            "colecciones" to mapOf("lista" to colecciones.map { it.aMapa() }),
        )
        // The key is left out entirely when seguirJunto is false.
        if (seguirJunto) salida["seguir_junto"] = true
        return salida
    }

    val conSecciones: Boolean get() = disposicion == "secciones"

    fun deId(id: String): Catalogo? = lista.firstOrNull { it.id == id }

    var porAsentar = false
    var seguirJunto = false

    fun coleccion(id: String): ColeccionConf? = colecciones.firstOrNull { it.id == id }
}
