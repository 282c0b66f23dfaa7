package com.zaldetec.nativa.catalogo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.app.estrenos.Paises
import com.zaldetec.nativa.addons.local.Local
import com.zaldetec.nativa.addons.local.LocalFichas
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.datos.ListasSeg
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.time.LocalDate
import kotlin.random.Random

/**
 * Los catálogos del perfil (ajuste "catalogos"): se leen como [ConfCatalogos], se guardan enteros
 * y dan la [Fuente] de obras de cada catálogo y de cada colección.
 */
object Catalogos {

    /** Sube con cada guardado: las pantallas lo leen para recomponerse. */
    var version by mutableIntStateOf(0)
        private set

    /** Sube con cada guardado: las cachés de filas y secciones se tiran al cambiar. */
    var cambiados by mutableIntStateOf(0)
        private set

    /** Órdenes de un catálogo (clave → nombre). */
    val ORDENES_CAT = listOf(
        "destacadas" to "Destacadas", "popularidad" to "Popularidad", "nota" to "Nota",
        "fecha" to "Fecha de estreno", "votos" to "Nº de votos", "titulo" to "Título",
    )

    /** Órdenes que el modo libre (sin clave de TMDB) no sabe dar. */
    private val SIN_LIBRE = setOf("recaudacion")

    /** Perfil cuyos catálogos ya se abrieron (para [CompartirRed.alAbrirCatalogos]). */
    private var abiertoEn: String? = null

    private fun nuevoId(prefijo: String): String =
        prefijo + (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789".random(Random.Default) }.joinToString("")

    /** Los catálogos con los que empieza un perfil. */
    private fun deFabrica(): List<Catalogo> = listOf(
        Catalogo("seguir_pelicula", "Seguir viendo películas", "pelicula", "otro", true, "tmdb", especial = "seguir_pelicula"),
        Catalogo("seguir_serie", "Seguir viendo series", "serie", "otro", true, "tmdb", especial = "seguir_serie"),
        Catalogo("mi_lista", "Mi lista", "ambas", "otro", true, "tmdb", especial = "mi_lista"),
        Catalogo("destacadas", "Destacadas", "ambas", "otro", true),
        Catalogo("local_pelicula", "Descargadas", "pelicula", "pelicula", true, "local", especial = "local_pelicula"),
        Catalogo("peliculas", "Películas destacadas", "pelicula", "pelicula", true),
        Catalogo("mejores_pelicula", "Películas mejor valoradas", "pelicula", "pelicula", true, orden = "nota"),
        Catalogo("local_serie", "Descargadas", "serie", "serie", true, "local", especial = "local_serie"),
        Catalogo("series", "Series destacadas", "serie", "serie", true),
        Catalogo("mejores_serie", "Series mejor valoradas", "serie", "serie", true, orden = "nota"),
    )

    private val DE_PARTIDA = deFabrica().map { it.id }.toSet()

    /** ¿Es uno de los catálogos con los que empieza el perfil? */
    fun esDePartida(c: Catalogo): Boolean = c.id in DE_PARTIDA

    /** Los catálogos del perfil abierto; sin nada guardado, los de fábrica (por asentar). */
    fun leer(): ConfCatalogos {
        val m = Ajustes.get("catalogos") as? Map<*, *>
        val todos = (m?.get("lista") as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.let(Catalogo::de) }
        val (sobran, lista) = (todos ?: deFabrica()).partition { it.resto["sobra"] == true || it.resto["sobra"]?.toString() == "true" }
        val colecciones = ((m?.get("colecciones") as? Map<*, *>)?.get("lista") as? List<*>)
            ?.mapNotNull { (it as? Map<*, *>)?.let(ColeccionConf::de) }?.toMutableList() ?: mutableListOf()
        if (colecciones.none { it.fav }) colecciones.add(0, ColeccionConf(ColeccionConf.FAVORITAS, "Favoritas", app = true))
        val conf = ConfCatalogos(
            lista.toMutableList(),
            m?.get("disposicion")?.toString() ?: "secciones",
            m?.get("ocultar_vistos") == true,
            ((m?.get("carrusel") as? List<*>)?.map { it.toString() } ?: listOf("destacadas")).toMutableList(),
            colecciones,
            sobran.toMutableList(),
        )
        conf.seguirJunto = m?.get("seguir_junto") == true
        conf.porAsentar = todos == null
        val perfil = Ajustes.perfil
        if (perfil != null && perfil != abiertoEn) {
            abiertoEn = perfil
            CompartirRed.alAbrirCatalogos()
        }
        return conf
    }

    /** Guarda la configuración entera y avisa a quien la mira; sube lo compartido que cambió. */
    fun guardar(conf: ConfCatalogos) {
        Ajustes.poner("catalogos", conf.aMapa())
        conf.porAsentar = false
        version++
        cambiados++
        CompartirRed.alGuardar(conf)
    }

    /** Un catálogo nuevo, sin guardar, con nombre automático. */
    fun nuevo(tipo: String, donde: String = "otro"): Catalogo =
        Catalogo(nuevoId("c_"), "", tipo, donde, true, nombreAuto = true)

    /** Una colección nueva, sin guardar. */
    fun nuevaColeccion(): ColeccionConf = ColeccionConf(nuevoId("col_"), "Nueva colección")

    fun favoritas(): ColeccionConf? = leer().colecciones.firstOrNull { it.fav }

    /** Pone o quita un título de una colección; true si queda dentro. */
    fun alternarEnColeccion(id: String, clave: String): Boolean {
        val conf = leer()
        val col = conf.coleccion(id) ?: return false
        val dentro = clave !in col.manual
        col.manual = if (dentro) col.manual + clave else col.manual - clave
        // Lo que se vuelve a poner a mano deja de estar quitado.
        if (dentro) col.quitados = col.quitados - clave
        guardar(conf)
        return dentro
    }

    /** Quita un título de una colección: de lo puesto a mano y, si sale por reglas, a quitados. */
    fun quitarDeColeccion(id: String, clave: String) {
        val conf = leer()
        val col = conf.coleccion(id) ?: return
        col.manual = col.manual - clave
        if (!col.soloAMano && clave !in col.quitados) col.quitados = col.quitados + clave
        if (col.portada == clave) col.portada = ""
        guardar(conf)
    }

    /** Pone la obra de portada de la colección ("" = automática). */
    fun ponerPortada(id: String, clave: String) {
        val conf = leer()
        val col = conf.coleccion(id) ?: return
        col.portada = clave
        guardar(conf)
    }

    /** Los catálogos visibles de una sección; sin secciones, todos van a "inicio". */
    fun deLaSeccion(conf: ConfCatalogos, seccion: String): List<Catalogo> = conf.lista.filter { c ->
        c.visible && c.donde in OfertaCatalogos.SECCIONES && when {
            !conf.conSecciones -> seccion == "inicio"
            seccion == "inicio" -> c.donde == "otro"
            else -> c.donde == seccion
        }
    }

    fun esLocal(c: Catalogo): Boolean = c.fuente == "local"

    fun obraDe(g: Guardado): Obra =
        Obra(g.tipo, g.tmdb, g.titulo, g.cartel, null, "", 0.0, 0, 0.0, "", emptyList(), "")

    /** Una obra de lo bajado: con su ficha guardada si la hay. */
    fun obraDe(l: Local.ObraLocal): Obra {
        val ficha = LocalFichas.ficha((if (l.tipo == "pelicula") "movie/" else "tv/") + l.tmdb)
        return ficha?.let { Obra.de(it, l.tipo) }?.takeIf { it.titulo.isNotEmpty() }
            ?: Obra(l.tipo, l.tmdb, l.titulo, null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
    }

    /** "pelicula", "serie" u "otro" según el tipo de Stremio. */
    fun tipoDeStremio(tipo: String): String = when (tipo) {
        "movie" -> "pelicula"
        "series" -> "serie"
        else -> "otro"
    }

    /** País para las plataformas: el del aparato. */
    fun region(): String = Paises.delAparato()

    /** De dónde salen los datos: "tmdb" con clave, "libre" sin ella. */
    fun fuenteElegida(c: Catalogo): String = if (Tmdb.esLibre) "libre" else "tmdb"

    /** Los órdenes que se pueden dar ahora; [actual] se queda aunque no se pueda. */
    fun ordenesPara(ordenes: List<Pair<String, String>>, actual: String): List<Pair<String, String>> =
        ordenes.filter { !Tmdb.esLibre || it.first !in SIN_LIBRE || it.first == actual }

    /** Reglas de filtros que el modo libre no sabe aplicar. */
    private fun enPausa(f: Filtros): Int =
        listOf(f.plataformas.isNotEmpty(), f.nota > 0.0, f.duracion != null).count { it }

    /** Sin clave de TMDB, ¿hay reglas del catálogo que no se aplican? */
    fun enPausa(c: Catalogo): Boolean = Tmdb.esLibre && c.fuente == "tmdb" && enPausa(c.filtros) > 0

    private fun pausadas(col: ColeccionConf): Int =
        enPausa(col.filtros) + col.temas.size + col.productoras.size

    fun enPausa(col: ColeccionConf): Boolean = Tmdb.esLibre && !col.soloAMano && pausadas(col) > 0

    /** Sin clave de TMDB, ¿están en pausa todas las reglas de la colección? */
    fun reglasEnPausa(col: ColeccionConf): Boolean = enPausa(col) && pausadas(col) >= col.reglas

    /** Qué da un catálogo, en una línea. */
    fun describir(c: Catalogo): String = listOf(
        mapOf("pelicula" to "Películas", "serie" to "Series")[c.tipo] ?: "Películas y series",
        describir(c.filtros, c.tipo),
        ORDENES_CAT.toMap()[c.orden] ?: "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    fun describirColeccion(col: ColeccionConf): String = listOf(
        mapOf("pelicula" to "Películas", "serie" to "Series")[col.tipo] ?: "Películas y series",
        if (col.soloAMano) "Elegidas a mano" else describir(col.filtros, if (col.tipo == "ambas") "pelicula" else col.tipo),
        (col.personas.map { it.nombre } + col.temas.map { it.nombre } + col.productoras.map { it.nombre }).joinToString(", "),
        col.pais,
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    private fun describir(f: Filtros, tipo: String): String = listOfNotNull(
        f.generos.takeIf { it.isNotEmpty() }?.let { Generos.etiquetas(it) },
        f.sinGeneros.takeIf { it.isNotEmpty() }?.let { "sin " + Generos.etiquetas(it) },
        f.nombresPlataformas.values.takeIf { it.isNotEmpty() }?.joinToString(", "),
        when {
            f.desde != null && f.hasta != null -> "${f.desde}–${f.hasta}"
            f.desde != null -> "desde ${f.desde}"
            f.hasta != null -> "hasta ${f.hasta}"
            else -> null
        },
        f.nota.takeIf { it > 0.0 }?.let { "★ $it" },
        f.votos.takeIf { it > 0 }?.let { "$it votos" },
        f.idioma.takeIf { it.isNotEmpty() },
    ).joinToString(" · ")

    /** Si «Seguir viendo» va junto, el especial que saca la fila conjunta (el primero); si no, null. */
    fun seguirJuntoEn(catalogos: List<Catalogo>): String? {
        if (!leer().seguirJunto) return null
        val seguir = catalogos.filter { it.especial == "seguir_pelicula" || it.especial == "seguir_serie" }
        return seguir.firstOrNull()?.especial?.takeIf { seguir.map { it.especial }.toSet().size == 2 }
    }

    /** Huella de la definición de un catálogo: cambia al editarlo o al cambiar la clave de TMDB. */
    fun huella(c: Catalogo): Int {
        val col = if (OfertaCatalogos.esDeColeccion(c)) OfertaCatalogos.coleccionDe(c)?.let { leer().coleccion(it) } else null
        return listOf(c.aMapa(), col?.aMapa(), Tmdb.clave).hashCode()
    }

    /** Huella por clave: "cat:id" para un catálogo; si no, una colección ("id" o "id@tipo"). */
    fun huellaDe(clave: String): Int {
        val conf = leer()
        if (clave.startsWith("cat:")) return conf.deId(clave.removePrefix("cat:"))?.let(::huella) ?: 0
        return conf.coleccion(clave.substringBefore('@'))?.let { listOf(it.aMapa(), Tmdb.clave).hashCode() } ?: 0
    }

    /** Parámetros de /discover de unos filtros para un tipo; null si un género no existe en él. */
    private fun parametros(f: Filtros, tipo: String, orden: String, asc: Boolean): MutableMap<String, Any>? {
        val pelicula = tipo == "pelicula"
        val campoFecha = if (pelicula) "primary_release_date" else "first_air_date"
        val campo = when (orden) {
            "fecha" -> campoFecha
            "nota" -> "vote_average"
            "votos" -> "vote_count"
            "titulo" -> if (pelicula) "title" else "name"
            else -> "popularity"
        }
        val p = HashMap<String, Any>()
        p["sort_by"] = "$campo." + (if (asc) "asc" else "desc")
        if (f.generos.isNotEmpty()) {
            val ids = Generos.idsDe(tipo, f.generos)
            val validos = ids.filterNotNull().distinct()
            if (validos.isEmpty() || (f.todos && null in ids)) return null
            p["with_genres"] = validos.joinToString(if (f.todos) "," else "|")
        }
        Generos.idsDe(tipo, f.sinGeneros).filterNotNull().takeIf { it.isNotEmpty() }
            ?.let { p["without_genres"] = it.joinToString(",") }
        if (f.plataformas.isNotEmpty()) {
            p["with_watch_providers"] = f.plataformas.joinToString("|")
            p["watch_region"] = region()
        }
        if (f.desde != null) p["$campoFecha.gte"] = "${f.desde}-01-01"
        if (f.hasta != null) p["$campoFecha.lte"] = "${f.hasta}-12-31"
        else if (orden == "fecha" && !asc) p["$campoFecha.lte"] = LocalDate.now().toString()
        if (f.nota > 0.0) p["vote_average.gte"] = f.nota
        if (f.votos > 0) p["vote_count.gte"] = f.votos
        else if (orden == "nota") p["vote_count.gte"] = 200
        if (f.idioma.isNotEmpty()) p["with_original_language"] = f.idioma
        f.duracion?.takeIf { pelicula }?.let { (mn, mx) ->
            if (mn > 0) p["with_runtime.gte"] = mn
            if (mx > 0) p["with_runtime.lte"] = mx
        }
        return p
    }

    /** Fuente de TMDB para unos filtros: destacadas (por turnos) o /discover por el orden. */
    private fun deTmdb(tipo: String, f: Filtros, orden: String, asc: Boolean, extra: Map<String, Any> = emptyMap()): Fuente {
        val tipos = if (tipo == "ambas") listOf("pelicula", "serie") else listOf(tipo)
        if (orden == "destacadas") {
            if (tipo == "ambas" && !f.alguno && extra.isEmpty()) return Tendencias()
            val partes = tipos.mapNotNull { t -> parametros(f, t, "popularidad", false)?.let { Tmdb.Destacadas(t, it + extra) } }
            return partes.singleOrNull() ?: Juntas(partes, "popularidad", false)
        }
        return Discover(tipos, { t -> parametros(f, t, orden, asc)?.plus(extra) }, orden, asc)
    }

    /** La fuente de obras de un catálogo. */
    fun fuente(cat: Catalogo): Fuente = when {
        esLocal(cat) -> DeLocal(cat.tipo)
        cat.especial == "mi_lista" -> DeLaBiblioteca(cat.tipo)
        cat.especial != null -> Vacia.INSTANCE
        OfertaCatalogos.esDeColeccion(cat) ->
            OfertaCatalogos.coleccionDe(cat)?.let { leer().coleccion(it) }
                ?.let { fuenteDeColeccion(it, cat.tipo.takeIf { t -> t != "ambas" }) } ?: Vacia.INSTANCE
        cat.fuente == "seguimiento" -> ListasSeg.fuente(cat)
        cat.fuente == "mio" -> Dedicados.fuente(cat)
        cat.fuente == "stremio" -> DeStremio(cat)
        else -> deTmdb(cat.tipo, cat.filtros, cat.orden, cat.asc)
    }

    /** La fuente de una colección: lo puesto a mano junto a lo que dan sus reglas. */
    fun fuenteDeColeccion(col: ColeccionConf, tipo: String? = null): Fuente {
        val tipos = (if (col.tipo == "ambas") listOf("pelicula", "serie") else listOf(col.tipo))
            .filter { tipo == null || it == tipo }
        val orden = if (col.orden in setOf("mio", "anadidas")) "popularidad" else col.orden
        val reglas: Fuente? = when {
            col.soloAMano || col.reglas == 0 || reglasEnPausa(col) || tipos.isEmpty() -> null
            col.personas.isNotEmpty() ->
                tipos.map { DeFilmografia(it, col, orden, col.asc) }.let { it.singleOrNull() ?: Juntas(it, orden, col.asc) }
            else -> {
                val extra = HashMap<String, Any>()
                if (!Tmdb.esLibre && col.temas.isNotEmpty()) extra["with_keywords"] = col.temas.joinToString("|") { it.id.toString() }
                if (!Tmdb.esLibre && col.productoras.isNotEmpty()) extra["with_companies"] = col.productoras.joinToString("|") { it.id.toString() }
                if (col.pais.isNotEmpty()) extra["with_origin_country"] = col.pais
                deTmdb(tipos.singleOrNull() ?: "ambas", col.filtros, orden, col.asc, extra)
            }
        }
        return DeColeccion(col, tipo, reglas)
    }

    /** Una colección por su clave ("id", "id@tipo" o el "cat:id" de su fila): su fuente, su nombre y lo que va debajo. */
    fun fuenteColeccion(clave: String): Triple<Fuente?, String, String>? {
        // "cat:id": el catálogo de la fila que la abre; el de una colección, esa colección.
        val cat = if (clave.startsWith("cat:")) leer().deId(clave.removePrefix("cat:")) else null
        if (cat != null && !OfertaCatalogos.esDeColeccion(cat)) return Triple(fuente(cat), cat.nombre, describir(cat))
        val col = leer().coleccion(cat?.let(OfertaCatalogos::coleccionDe) ?: clave.substringBefore('@')) ?: return null
        val tipo = clave.substringAfter('@', "").takeIf { it.isNotEmpty() }
        return Triple(fuenteDeColeccion(col, tipo), col.nombre, describirColeccion(col))
    }

    /** Un catálogo de Stremio publicado por un addon, página a página. */
    class DeStremio(cat: Catalogo) : Fuente {
        private val addon = cat.resto["addon"]?.toString() ?: ""
        private val catalogo = cat.resto["catalogo"]?.toString() ?: ""
        private val tipoStremio = cat.resto["tipo_stremio"]?.toString() ?: "movie"
        private val nombreAddon = cat.resto["nombre_addon"]?.toString() ?: ""
        private val genero = cat.resto["genero"]?.toString()
        private var saltar = 0
        private var fin = false

        override var fallo = false
            private set
        override val hayMas: Boolean get() = !fin

        override suspend fun mas(cuanto: Int): List<Obra> {
            val out = ArrayList<Obra>()
            val fijo = tipoDeStremio(tipoStremio)
            while (out.size < cuanto && !fin) {
                val metas = Addons.paginaCatalogo(addon, tipoStremio, catalogo, genero, saltar)
                if (metas == null) { fallo = true; fin = true; break }
                if (metas.isEmpty()) { fin = true; break }
                saltar += metas.size
                for (trozo in metas.chunked(8)) out += coroutineScope { obrasDeTrozo(trozo, this@DeStremio, fijo) }.filterNotNull()
            }
            return out
        }

        /** La obra de un meta: la de TMDB si su id lo permite; si no, una obra de archivo del addon. */
        suspend fun obraDe(m: JSONObject, fijo: String): Obra? =
            obraDeMeta(m, fijo) ?: ArchivosDeAddon.obra(addon, nombreAddon, m)

        companion object {
            /** La obra de TMDB de un meta de Stremio (id "tmdb:…" o de IMDb), o null. */
            suspend fun obraDeMeta(m: JSONObject, fijo: String): Obra? {
                val tipo = fijo.takeIf { it == "pelicula" || it == "serie" } ?: tipoDeStremio(m.optString("type"))
                val id = m.optString("id")
                if (id.startsWith("tmdb:")) {
                    val n = id.removePrefix("tmdb:").substringBefore(':')
                    val t = if (tipo == "otro") "pelicula" else tipo
                    val j = Tmdb.traer((if (t == "pelicula") "movie/" else "tv/") + n) ?: return null
                    return Obra.de(j, t).takeIf { j.has("id") }
                }
                val imdb = id.substringBefore(':').takeIf { it.startsWith("tt") }
                    ?: m.optString("imdb_id").takeIf { it.startsWith("tt") } ?: return null
                val (j, t) = Tmdb.deImdb(imdb, tipo) ?: return null
                return Obra.de(j, t)
            }
        }
    }
}
