package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Generos

/**
 * Filtros de la portada "Estrenos".
 *
 * Todo es opcional: los valores por defecto muestran el escaparate sin restricciones.
 * Es un `data class` para tener igualdad estructural.
 */
data class FiltrosEstrenos(
    /** Código de país. "" = automático → el país del aparato (`Paises.delAparato()`). */
    val pais: String = "",
    /** Clave de rango temporal (`RANGOS`). Default "esta semana". */
    val rango: String = "semana",
    /** "todo" | "pelicula" | "serie". Default sin restricción. */
    val tipo: String = "todo",
    /** Clases de disponibilidad marcadas (`CLASES`). Default = las 4. */
    val clases: Set<String> = setOf("suscripcion", "alquiler", "compra", "gratis"),
    /** Plataformas marcadas. Default vacío. */
    val plataformas: Set<String> = emptySet(),
    /** Géneros marcados. Default vacío. */
    val generos: Set<String> = emptySet(),
    /** Filtro de capítulos. Default = no. */
    val capitulos: Boolean = false,
    /** Orden (`ORDENES`). */
    val orden: String = "popularidad",
    /** Plataformas excluidas. Default = ninguna. */
    val fuera: Set<String> = emptySet()
) {
    /** Serialización a mapa; los conjuntos se guardan como listas. */
    fun aMapa(): Map<String, Any> = mapOf(
        "pais" to pais,
        "rango" to rango,
        "tipo" to tipo,
        "clases" to clases.toList(),
        "plataformas" to plataformas.toList(),
        "generos" to generos.toList(),
        "capitulos" to capitulos,
        "orden" to orden,
        "fuera" to fuera.toList()
    )

    /** País efectivo: el explícito, o —si está vacío— el del aparato. */
    val paisEfectivo: String get() = pais.ifEmpty { Paises.delAparato() }

    /**
     * The keys here are the only values de() accepts for rango and orden.
     */
    companion object {
        /** Rangos temporales (clave, etiqueta). */
        val RANGOS = listOf(
            "ult7" to "Últimos 7 días",
            "hoy" to "Hoy",
            "semana" to "Esta semana",
            "prox7" to "Próximos 7 días",
            "prox30" to "Próximos 30 días"
        )

        /** Clases de disponibilidad (clave, etiqueta). */
        val CLASES = listOf("suscripcion" to "Suscripción", "alquiler" to "Alquiler",
            "compra" to "Compra", "gratis" to "Gratis")

        /** Géneros (clave, etiqueta): las etiquetas de [Generos]. */
        val GENEROS = Generos.TODOS.map { it.first to it.first }

        /** Órdenes (clave, etiqueta). */
        val ORDENES = listOf("popularidad" to "Popularidad", "nota" to "Valoración",
            "titulo" to "Título")

        /** Deserializa un mapa; claves ausentes o inválidas caen al valor por defecto. */
        fun de(o: Any?): FiltrosEstrenos {
            // Returns null only when the key is absent or not a list, so the caller falls back to
            // the default. An empty list yields an empty set, meaning "clases": [] keeps no
            // classes while a missing key keeps all four. Elements are not checked against CLASES,
            // and duplicates collapse.
            fun lista(m: Map<*, *>, k: String): Set<String>? =
                (m[k] as? List<*>)?.map { it.toString() }?.toSet()

            // Null or any non-map input gives all defaults.
            val m = o as? Map<*, *> ?: return FiltrosEstrenos()
            // Fallbacks come from a default instance, so default values are defined only in the
            // constructor.
            val d = FiltrosEstrenos()
            // Arguments are positional, so their order must follow the constructor's parameters.
            // "pais" is kept unvalidated, and any "capitulos" value other than true or "true"
            // becomes false.
            return FiltrosEstrenos(
                m["pais"]?.toString() ?: "",
                m["rango"]?.toString()?.takeIf { c -> RANGOS.any { it.first == c } } ?: d.rango,
                m["tipo"]?.toString()?.takeIf { it in setOf("todo", "pelicula", "serie") } ?: d.tipo,
                lista(m, "clases") ?: d.clases,
                lista(m, "plataformas") ?: emptySet(),
                lista(m, "generos") ?: emptySet(),
                // Acepta tanto el booleano como su texto "true".
                m["capitulos"] == true || m["capitulos"]?.toString() == "true",
                m["orden"]?.toString()?.takeIf { c -> ORDENES.any { it.first == c } } ?: d.orden,
                lista(m, "fuera") ?: emptySet()
            )
        }
    }
}
