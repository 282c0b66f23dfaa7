package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.datos.ReglasListasSeg
import kotlin.random.Random

/**
 * La oferta de catálogos por fuentes: qué se puede poner en cada sección y cómo se pone o se
 * quita.
 */
object OfertaCatalogos {

    /** Secciones donde puede ir un catálogo ("ninguno" = disponible, en la oferta). */
    val SECCIONES = listOf("pelicula", "serie", "otro")
    const val NINGUNO = "ninguno"

    /**
     * El servicio de una fuente "seguimiento": campo "servicio" del resto, o "trakt" si no lo
     * tiene. Vacío si el catálogo no es de seguimiento.
     */
    private fun servicioDe(c: Catalogo): String =
        if (c.fuente == "seguimiento") c.resto["servicio"]?.toString() ?: "trakt" else ""

    /** Si el catálogo está marcado como quitado (booleano o texto "true"). */
    private fun quitado(c: Catalogo): Boolean {
        val q = c.resto["quitado"]
        // Accepts the Boolean true or any value whose text is "true". A missing key gives false.
        return q == true || q?.toString() == "true"
    }

    /** Id nuevo para un catálogo creado desde la oferta: "c_" y ocho caracteres al azar. */
    private fun nuevoId(): String =
        "c_" + (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789".random(Random.Default) }.joinToString("")

    fun esDeColeccion(c: Catalogo) = c.fuente == "coleccion"
    fun coleccionDe(c: Catalogo) = c.resto["coleccion"]?.toString()
    fun enOrden(c: Catalogo) = c.donde != NINGUNO

    /**
     * ¿Es un catálogo PERSONALIZADO? = un catálogo TMDb sin opciones especiales y que no es de
     * partida.
     */
    fun esPersonalizado(c: Catalogo) =
        c.especial == null && c.fuente == "tmdb" && !Catalogos.esDePartida(c)

    /** Quitar un catálogo de su puesto: false si es de partida o un especial. */
    fun quitar(catalogos: ConfCatalogos, c: Catalogo): Boolean {
        // Returns without touching lista or carrusel, so de partida and especiales can't be
        // removed here.
        if (Catalogos.esDePartida(c) || c.especial != null) return false
        catalogos.carrusel.remove(c.id)
        when {
            // Un personalizado no desaparece al quitarlo: queda en la lista, disponible en la oferta.
            esPersonalizado(c) -> { c.donde = NINGUNO; c.visible = true }
            ReglasListasSeg.esDeLista(c) ->
                ReglasListasSeg.quitar(catalogos.lista, catalogos.sobran, c)
            else -> catalogos.lista.remove(c)
        }
        return true
    }

    /** Al borrar una colección, quita sus catálogos de la lista y del carrusel. */
    fun alBorrarColeccion(catalogos: ConfCatalogos, id: String) {
        // Ids are collected before removing, because the carrusel holds ids, not catalogs.
        val moren = catalogos.lista.filter { esDeColeccion(it) && coleccionDe(it) == id }.map { it.id }.toSet()
        catalogos.lista.removeAll { it.id in moren }
        catalogos.carrusel.removeAll { it in moren }
    }

    /** Borrar un catálogo del todo (se va por completo). */
    fun borrar(catalogos: ConfCatalogos, c: Catalogo) {
        catalogos.lista.remove(c)
        catalogos.carrusel.remove(c.id)
    }

    // ---------- La oferta, agrupada ----------

    /** Un catálogo disponible según su FUENTE; [puesto] es el catálogo ya puesto, si lo hay. */
    class Item(
        val clave: String,
        val nombre: String,
        val tipo: String,
        val puesto: Catalogo?,
        /** Crea (o devuelve) el [Catalogo] que se pone al pulsar. */
        internal val hacer: () -> Catalogo,
    ) {
        /** La sección donde ya está, o null si todavía no está puesto. */
        val seccion get() = puesto?.donde?.takeIf { it in SECCIONES }
    }

    /** Una fuente con sus disponibles. */
    class Grupo(val clave: String, val nombre: String, val clase: String, val items: List<Item>) {
        val puestos get() = items.count { it.seccion != null }
    }

    /** Un addon instalado y los catálogos de Stremio que publica. */
    data class Addon(
        val url: String,
        val nombre: String,
        val stremio: List<DeStremio>,
        val conTitulos: Boolean,
        val desactivado: Boolean = false,
    )

    /** Un bot y los tipos en los que publica. */
    data class Bot(val usuario: String, val tipos: Set<String>)

    /** Un catálogo de Stremio publicado por un addon. */
    data class DeStremio(val id: String, val nombre: String, val tipoStremio: String)

    /** Los disponibles de TODA la oferta, agrupados por su fuente. */
    fun grupos(
        catalogos: ConfCatalogos,
        addons: List<Addon>,
        bots: List<Bot>,
    ): List<Grupo> {
        val gs = mutableListOf<Grupo>()

        // 1) Personalizados: los catálogos TMDb creados por el usuario.
        run {
            val creados = catalogos.lista.filter { esPersonalizado(it) }.map { c ->
                Item("cat:${c.id}", c.nombre, c.tipo, c) { c }
            }
            gs += Grupo("personalizados", "Personalizados", "personal", creados)
        }

        // 2) Colecciones: una por colección; si no está puesta, se crea su catálogo al pulsar.
        run {
            val items = catalogos.colecciones.map { col ->
                val puesto = catalogos.lista.firstOrNull { esDeColeccion(it) && coleccionDe(it) == col.id }
                Item("col:${col.id}", col.nombre, "ambas", puesto) {
                    Catalogo(nuevoId(), col.nombre, "ambas", "otro", true, "coleccion").also {
                        it.resto["coleccion"] = col.id
                    }
                }
            }
            gs += Grupo("colecciones", "Colecciones", "coleccion", items)
        }

        // 3) Por cada addon instalado: catálogos de Stremio que el addon publica, y después las
        //    dos estanterías «Lo que tienes en …».
        for (a in addons) {
            val items = a.stremio.mapNotNull { d ->
                val puesto = catalogos.lista.firstOrNull {
                    // Matching needs addon url, catalog id and tipo_stremio, so one id published
                    // under two types yields two separate items.
                    it.fuente == "stremio" && CatalogosDeAddon.esDe(it, a.url) &&
                        it.resto["catalogo"] == d.id && it.resto["tipo_stremio"] == d.tipoStremio
                }
                val tipo = Catalogos.tipoDeStremio(d.tipoStremio)
                // A Stremio type that maps to "otro" is offered as "ambas".
                val k = if (tipo == "otro") "ambas" else tipo
                Item("stremio:${a.url}|${d.id}|${d.tipoStremio}", d.nombre, k, puesto) {
                    Catalogo(nuevoId(), d.nombre.take(40), k, "otro", true, "stremio").also {
                        it.resto["addon"] = a.url
                        it.resto["catalogo"] = d.id
                        it.resto["tipo_stremio"] = d.tipoStremio
                        it.resto["nombre_addon"] = a.nombre
                    }
                }
            }.toMutableList()
            // Las dos estanterías propias del addon (Lo que tienes en …) — solo si tiene títulos.
            if (a.conTitulos) for ((tipo, sufijo) in listOf("pelicula" to "Películas", "serie" to "Series")) {
                val puesto = catalogos.lista.firstOrNull {
                    it.fuente == "mio" && !ReglasCatalogosBot.es(it) &&
                        CatalogosDeAddon.esDe(it, a.url) && it.tipo == tipo
                }
                val nombre = "Lo que tienes en ${a.nombre} · $sufijo"
                items += Item("mio:${a.url}|$tipo", nombre, tipo, puesto) {
                    Catalogo(nuevoId(), a.nombre.take(40), tipo, tipo, true, "mio").also {
                        it.filtros.addon = a.url
                        it.resto["nombre_addon"] = a.nombre
                    }
                }
            }
            // Addons with nothing to offer add no group. Personalizados and colecciones always get
            // a group, even when empty.
            if (items.isNotEmpty()) gs += Grupo("addon:${a.url}", a.nombre, "addon", items)
        }

        // 4) Por bot: uno por sección donde publica (Películas / Series).
        for (b in bots) {
            // A tipo is offered if the bot publishes it or a catalog of that bot and tipo is
            // already in the list. A placed catalog stays reachable even after the bot stops
            // publishing that tipo.
            val tipos = ReglasCatalogosBot.TIPOS.filter { t ->
                t in b.tipos || catalogos.lista.any { ReglasCatalogosBot.deEse(it, b.usuario) && it.tipo == t }
            }
            val items = tipos.map { tipo ->
                val puesto = catalogos.lista.firstOrNull { ReglasCatalogosBot.deEse(it, b.usuario) && it.tipo == tipo }
                val nombre = if (tipo == "pelicula") "Películas" else "Series"
                // The user name is lowercased in the key, so names differing only in case share
                // one key.
                Item("bot:${b.usuario.lowercase()}|$tipo", nombre, tipo, puesto) {
                    Catalogo(nuevoId(), "", tipo, tipo, true).also {
                        ReglasCatalogosBot.hacerNuevo(it, b.usuario)
                    }
                }
            }
            gs += Grupo("bot:${b.usuario.lowercase()}", ReglasCatalogosBot.nombre(b.usuario), "bot", items)
        }

        // 5) Por fuente de seguimiento (Trakt, Simkl): los suyos de la lista + los quitados que
        //    quedan en "sobran".
        for ((addr, nombre) in listOf("trakt" to "Trakt", "simkl" to "Simkl")) {
            val suyos = catalogos.lista.filter { servicioDe(it) == addr }.map { it to true }
            val quitados = catalogos.sobran.filter { servicioDe(it) == addr && quitado(it) }.map { it to false }
            // Quitados get a null puesto, so pulsar takes the add path, and hacer hands back that
            // same catalog.
            val items = (suyos + quitados).map { (c, deVerdad) ->
                Item("seg:${c.id}", c.nombre, c.tipo, if (deVerdad) c else null) { c }
            }
            if (items.isNotEmpty()) gs += Grupo("seg:$addr", nombre, "seguimiento", items)
        }
        return gs
    }

    /** Cómo se nombra una sección en los mensajes de la oferta. */
    fun nombreSeccion(s: String) = mapOf("pelicula" to "Películas", "serie" to "Series", "otro" to "Inicio")[s] ?: "Inicio"

    /**
     * Una pulsada en la oferta: sin puesto → a esta sección, al final; en otra sección → se
     * mueve; en esta → se quita. Devuelve el mensaje para el usuario.
     */
    fun pulsar(catalogos: ConfCatalogos, item: Item, seccion: String): String {
        val nombre = nombreSeccion(seccion)
        val cat = item.puesto
        if (cat == null) {
            // Añadir: lo crea si hace falta, lo quita de la oferta/lista y lo apila al final.
            val c = item.hacer()
            // A Trakt/Simkl catalog offered from "sobran" is the same object. It leaves "sobran"
            // and loses its quitado/sobra marks, so it isn't listed as quitado again.
            if (c.fuente == "seguimiento") { // uno de Trakt/Simkl vuelve de "sobran"
                catalogos.sobran.remove(c)
                c.resto.remove("quitado"); c.resto.remove("sobra")
            }
            c.donde = seccion; c.visible = true
            // Removing first, then adding, moves the catalog to the end without duplicating it.
            // For a catalog just built by hacer, the remove does nothing.
            catalogos.lista.remove(c); catalogos.lista.add(c)
            return "Añadido a $nombre, al final"
        }
        // The catalog exists but has no section, e.g. a personalizado with donde = NINGUNO. It is
        // placed at the end like a new one.
        if (cat.donde !in SECCIONES) { // sin sección: a esta, al final
            cat.donde = seccion; cat.visible = true
            catalogos.lista.remove(cat); catalogos.lista.add(cat)
            return "Añadido a $nombre, al final"
        }
        if (cat.donde != seccion) { // de otra sección → cambio en un paso
            cat.donde = seccion
            if (!catalogos.conSecciones) {
                return "Volverá a $nombre si quitas «Todo en Inicio»"
            }
            catalogos.lista.remove(cat); catalogos.lista.add(cat); return "Movido a $nombre"
        }
        // The previous section's name is read before quitar, because quitar sets donde to NINGUNO
        // on a personalizado.
        val prev = nombreSeccion(cat.donde); quitar(catalogos, cat) // de esta sección → quitado
        return "Quitado de $prev"
    }
}
