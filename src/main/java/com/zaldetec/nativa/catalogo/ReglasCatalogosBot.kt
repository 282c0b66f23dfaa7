package com.zaldetec.nativa.catalogo

/**
 * Decisiones de los catálogos de bot, separadas del estado de la pantalla.
 *
 * Un bot puede alimentar hasta DOS catálogos, uno de Películas y otro de Series.
 *
 * El catálogo guarda ese bot en dos sitios: `addon` recibe "bot:@usuario" y
 * `nombre_addon` guarda el nombre con "@".
 */
object ReglasCatalogosBot {

    /** Los dos tipos que trae un bot de cine. */
    val TIPOS = listOf("pelicula", "serie")

    /** ¿La ristra guardada en `addon` es la del bot que se nombra? */
    fun deEse(c: Catalogo, usuario: String): Boolean =
        es(c) && c.filtros.addon == url(usuario)

    /** Un nombre tecleado a la ristra de catálogo que se guarda en `addon`. */
    fun url(usuario: String): String =
        "bot:@" + usuario.removePrefix("@").lowercase()

    /** "@pelisdeaventuras" → el nombre que se guarda y se muestra. */
    fun nombre(usuario: String): String = "@" + usuario.removePrefix("@")

    /** ¿Es un catálogo de bot? Por su fuente y su ristra de addon, no por una marca propia. */
    fun es(c: Catalogo): Boolean =
        c.especial == null && c.fuente == "mio" &&
            c.filtros.addon?.startsWith("bot:@") == true

    /**
     * Qué tipos de [de] le faltan a un bot: los que no tienen ya un catálogo de ese
     * bot con ese tipo.
     */
    fun faltan(catalogos: List<Catalogo>, usuario: String, de: Set<String>): List<String> {
        // The result follows the order of TIPOS, not of `de`. Only catalogs of this same bot
        // count, and `url` lowercases the name, so "@Foo" and "foo" match the same catalog.
        return TIPOS.filter { tipo ->
            tipo in de && catalogos.none { deEse(it, usuario) && it.tipo == tipo }
        }
    }

    /** La frase del botón según lo que falte (null si no falta ninguno). */
    fun textoCrear(de: List<String>): String? = when {
        "pelicula" in de && "serie" in de -> "Crear los catálogos de Películas y Series"
        "pelicula" in de -> "Crear el catálogo de Películas"
        "serie" in de -> "Crear el catálogo de Series"
        else -> null
    }

    /** La línea que se muestra al recibir un catálogo. */
    fun lineaDeCatalogo(nombre: String?): String =
        if (nombre.isNullOrBlank()) "Catálogo recibido" else "Catálogo del $nombre"

    /** Prepara un catálogo nuevo apuntando al bot, con su nombre fijo y orden "destacadas". */
    fun hacerNuevo(c: Catalogo, usuario: String) {
        // The name set here is kept as fixed, so `ponerBot` will not replace it.
        c.nombreAuto = false
        c.nombre = nombre(usuario)
        c.orden = "destacadas"
        ponerBot(c, usuario)
    }

    /**
     * Quita el bot de un catálogo (si lo era) y le pone la fuente dada.
     */
    fun quitarBot(c: Catalogo, fuente: String) {
        // Only a bot catalog loses `addon` and `nombre_addon`. Any other catalog keeps its addon
        // and only changes source.
        if (es(c)) {
            c.filtros.addon = null
            c.resto.remove("nombre_addon")
        }
        c.fuente = fuente
    }

    /**
     * De qué bot de la lista es un catálogo (null si no es de bot o no es de ninguno).
     */
    fun suBot(c: Catalogo, de: List<String>): String? =
        if (!es(c)) null else de.firstOrNull { url(it) == c.filtros.addon }

    /** Deja el catálogo apuntando al bot. */
    fun ponerBot(c: Catalogo, usuario: String) {
        // Si el tipo no es uno de los del bot, se pone el primero por defecto.
        if (c.tipo !in TIPOS) {
            // `tipo` and `donde` are reset together so they stay the same.
            c.tipo = "pelicula"
            c.donde = "pelicula"
        }
        // `es` needs the source "mio". Without it the catalog is no longer recognised as a bot
        // catalog.
        c.fuente = "mio"
        // `addon` is lowercased but the name keeps the typed case: "@Foo" gives "bot:@foo" and
        // "@Foo".
        c.filtros.addon = url(usuario)
        c.resto["nombre_addon"] = nombre(usuario)
        // Un nombre automático se cambia por el del bot.
        if (c.nombreAuto) c.nombre = nombre(usuario)
    }
}
