package com.zaldetec.nativa.catalogo

import com.zaldetec.nativa.addons.AddonPuesto
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Traductor único de "catálogos y metadatos": de dónde salen las fichas de cada tipo (película, serie, anime),
 * qué fuentes entran en la búsqueda, en qué orden, y si la base de PlayerStream también rellena huecos.
 */
object Proveedores {
    const val ADDON = "addon:"
    const val BUSCA_CAT = "cat:"
    const val BUSCA_IA = "ia"
    const val BUSCA_NUESTRO = "nuestro"

    /** El valor cuando no se usa TMDB, TVDB ni un complemento. */
    const val NUESTRO = "playerstream"
    const val TMDB = "tmdb"
    const val TVDB = "tvdb"

    /** Los tres tipos de ficha. */
    val TIPOS = listOf("pelicula", "serie", "anime")

    /** Prefijos de id que delatan un recurso de anime. */
    private val ANIME = listOf("kitsu", "mal", "anilist", "anidb")

    /**
     * Any type that is not pelicula or serie maps to the anime key.
     */
    fun claveDe(tipo: String) = when (tipo) {
        "pelicula" -> "datos_peliculas"
        "serie" -> "datos_series"
        else -> "datos_anime"
    }

    /** La url del complemento elegido para ese tipo, o null si lo elegido no es un complemento. */
    fun addonDe(tipo: String): String? = elegido(tipo).takeIf { it.startsWith(ADDON) }?.removePrefix(ADDON)

    /** Con qué datos se pueden mostrar las fichas de ese tipo, con lo que se puede elegir y por qué no. */
    fun opciones(tipo: String): List<Opcion> = buildList {
        add(Opcion(NUESTRO, "PlayerStream"))
        add(Opcion(TMDB, "TMDB", hayTmdb(), if (hayTmdb()) null else "Requiere la clave de TMDB en Conexiones."))
        // TVDB no da fichas de películas.
        if (tipo != "pelicula") add(Opcion(TVDB, "TVDB", hayTvdb(), if (hayTvdb()) null else "Requiere la clave de TVDB en Conexiones."))
        // Each add-on option's id is ADDON plus its url, the same form that elegido expects.
        for (a in addonsDeMetadatos(tipo)) add(Opcion(ADDON + a.url, Addons.nombre(a)))
    }

    fun hayTmdb() = Comunes.clave("tmdb_clave") != null
    fun hayTvdb() = Tvdb.hay()

    /** ¿Da FICHAS? Qué tipos de ficha declara un manifiesto en sus recursos "meta". Los dedicados y los propios no cuentan. */
    fun daFichas(m: JSONObject?): Set<String> {
        if (m == null) return emptySet()
        // Dedicated manifests and the app's own never give cards, whatever their resources say.
        if (m.optJSONObject("dedicada") != null || m.optJSONObject("playerstream") != null) return emptySet()
        val tipos = HashSet<String>()
        for ((prefijos, extras) in Addons.recursosDe(m, "meta")) {
            // Matches by lowercase start, so "Kitsu:" and "mal_" count as anime.
            val esAnime: (String) -> Boolean = { p -> ANIME.any { p.lowercase(Locale.ROOT).startsWith(it) } }
            val incluido = extras.any(esAnime)
            // Si todos sus prefijos de id son de anime, sus películas y series no cuentan como tales.
            val entero = extras.isNotEmpty() && extras.all(esAnime)
            for (p in prefijos) when (p) {
                "movie" -> if (!entero) tipos += "pelicula"
                "series" -> if (!entero) tipos += "serie"
                "anime" -> tipos += "anime"
            }
            // Películas o series con algún prefijo de anime también dan fichas de anime.
            if (incluido && ("series" in prefijos || "movie" in prefijos)) tipos += "anime"
        }
        return tipos
    }

    fun addonsDeMetadatos(tipo: String): List<AddonPuesto> = Addons.activos().filter { daFichas(Addons.estado(it.url)?.manifiesto).contains(tipo) }

    /** Los prefijos de id de los recursos "meta" de un addon que valen para un tipo de Stremio. */
    fun prefijosDe(url: String, tipo: String): List<String> {
        val m = Addons.estado(url)?.manifiesto ?: return emptyList()
        return Addons.recursosDe(m, "meta").filter { tipo in it.first }.flatMap { it.second }.distinct()
    }

    /** Quién da las fichas de ese tipo: lo guardado si aún vale; si no, el de casa. */
    fun elegido(tipo: String): String {
        val g = guardado(tipo)
        val valido = when {
            g == NUESTRO -> true
            g == TMDB -> hayTmdb()
            // TVDB never counts for movies, even if it was saved.
            g == TVDB -> tipo != "pelicula" && hayTvdb()
            g.startsWith(ADDON) -> addonsDeMetadatos(tipo).any { Addons.mismo(it.url, g.removePrefix(ADDON)) }
            else -> false
        }
        // A choice that is no longer valid falls back to NUESTRO without being overwritten, so it
        // comes back once the key or add-on is available again.
        return if (valido) g else NUESTRO
    }

    /** Lo apuntado para ese tipo, o el de casa si no hay nada. */
    fun guardado(tipo: String): String = Ajustes.texto(claveDe(tipo), NUESTRO).ifEmpty { NUESTRO }

    /** Cómo se nombra el catálogo en la lista de la búsqueda: el nombre del addon y, si aporta algo, el del catálogo. */
    fun nombreDe(c: CatBusqueda): String {
        // Returns null when the catalogue name is blank or matches the add-on name ignoring case,
        // so listOfNotNull drops it. For example, add-on "Cinemeta" with catalogue "cinemeta"
        // gives "Cinemeta", and with "Top" gives "Cinemeta · Top".
        val N = fun(n: String) = n.takeIf { it.isNotBlank() && !it.equals(c.nombreAddon, true) } // no repetir el del add-on
        return listOfNotNull(c.nombreAddon, N(c.nombre)).joinToString(" · ")
    }

    /** Los catálogos de los complementos activos que admiten búsqueda. Los dedicados quedan fuera. */
    fun catalogosDeBusqueda(): List<CatBusqueda> = Addons.activos().flatMap { p ->
        val m = Addons.estado(p.url)?.manifiesto
        if (m == null || m.optJSONObject("dedicada") != null)
            emptyList()
        else m.optJSONArray("catalogs")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { c ->
                if (c.optString("type").isEmpty() || c.optString("id").isEmpty()) return@mapNotNull null
                val extras = c.optJSONArray("extra")?.let { e -> (0 until e.length()).mapNotNull { e.optJSONObject(it)?.optString("name") } } ?: emptyList()
                val soportados = c.optJSONArray("extraSupported")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
                // Search is accepted whether it is declared as an "extra" entry or listed in
                // "extraSupported".
                val busca = "search" in extras || "search" in soportados
                // A missing add-on name falls back to Addons.nombre, and a missing catalogue name
                // falls back to its id.
                if (!busca) null else CatBusqueda(p.url, m.optString("name").ifEmpty { Addons.nombre(p) }, c.optString("id"), c.optString("name").ifEmpty { c.optString("id") }, c.optString("type"))
            }
        } ?: emptyList()
    }

    /** ¿Algún catálogo de búsqueda de ese complemento? */
    fun busca(url: String): Boolean = catalogosDeBusqueda().any { Addons.mismo(it.url, url) }

    /**
     * Any Stremio type other than these three gives null.
     */
    fun tipoDe(stremio: String): String? = when (stremio) {
        "movie" -> "pelicula"
        "series" -> "serie"
        "anime" -> "anime"
        else -> null
    }

    /** Pone los elementos en el orden pedido; los que no aparecen en él van al final. */
    fun <T> enOrden(items: List<T>, orden: List<String>, clave: (T) -> String): List<T> =
        items.sortedBy { orden.indexOf(clave(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } }

    /** ¿Entra la fuente en la búsqueda según lo guardado? */
    fun encendida(f: Fuente): Boolean = encendidaSegun(
        f,
        Ajustes.lista("busqueda_si", emptyList()),
        Ajustes.lista("busqueda_no", emptyList()),
        { url -> paraQue(url).isNotEmpty() },
    )

    /** Lo elegido a mano manda; si no, un catálogo entra salvo que su complemento ya dé fichas de algún tipo. */
    fun encendidaSegun(f: Fuente, si: List<String>, no: List<String>, daFichasDe: (String) -> Boolean): Boolean = when {
        // "si" is checked before "no", so a key in both lists counts as on. By default, sources
        // without a catalogue are on, and a catalogue is on only if its add-on is chosen as the
        // card source for some type.
        f.clave in si -> true
        f.clave in no -> false
        else -> f.cat == null || daFichasDe(f.cat.url)
    }

    /** ¿Está la fuente apagada a mano? */
    fun apagada(clave: String): Boolean = Ajustes.lista("busqueda_no", emptyList()).contains(clave)

    /**
     * When sePuede is false, porque holds the text explaining why.
     */
    class Opcion(val id: String, val nombre: String, val sePuede: Boolean = true, val porque: String? = null)

    /** Todas las fuentes de la búsqueda, en el orden guardado. */
    fun fuentesBusqueda(): List<Fuente> {
        val f = mutableListOf<Fuente>()
        f += Fuente(BUSCA_NUESTRO, "PlayerStream")
        if (BuscarConIa.lista()) f += Fuente(BUSCA_IA, "Búsqueda con IA")
        // Skips a catalogue whose key is already present, so a repeated add-on or catalogue shows
        // only once.
        catalogosDeBusqueda().forEach { c: CatBusqueda -> if (f.none { it.clave == c.clave }) f += Fuente(c.clave, nombreDe(c), c) }
        return enOrden(f, Ajustes.lista("busqueda_orden", emptyList()), Fuente::clave)
    }

    /** Las fuentes que entran en la búsqueda. */
    fun fuentesEncendidas(): List<Fuente> = fuentesBusqueda().filter { encendida(it) }

    /** ¿Entra en la búsqueda algún catálogo de ese complemento? */
    fun enLaBusqueda(url: String): Boolean = fuentesEncendidas().any { it.cat != null && Addons.mismo(it.cat.url, url) }

    /** El orden con la clave intercambiada con la que está d puestos más allá, o null si no se puede. */
    fun movida(orden: List<String>, clave: String, d: Int): List<String>? {
        val i = orden.indexOf(clave)
        val n = i + d
        // Swaps two positions rather than shifting. ["a","b","c"] with "c" and d = -2 gives
        // ["c","b","a"]. An unknown key, or a move past either end, gives null.
        if (i < 0 || n !in orden.indices) return null
        return orden.toMutableList().apply { this[i] = orden[n]; this[n] = orden[i] }
    }

    /** Mueve una fuente d puestos en el orden de la búsqueda y lo guarda. */
    fun mover(clave: String, d: Int): Boolean {
        // The order is rebuilt from the current sources, so the saved list takes in new catalogues
        // and loses ones that are gone.
        val nuevo = movida(fuentesBusqueda().map { it.clave }, clave, d) ?: return false
        Ajustes.poner("busqueda_orden", nuevo)
        return true
    }

    /** Enciende o apaga una fuente a mano. */
    fun ponerEncendida(f: Fuente, on: Boolean) {
        // Removing the key from both lists before adding it keeps it in at most one of them.
        val si = Ajustes.lista("busqueda_si", emptyList()).filterNot { it == f.clave }
        val no = Ajustes.lista("busqueda_no", emptyList()).filterNot { it == f.clave }
        Ajustes.poner("busqueda_si", if (on) si + f.clave else si)
        Ajustes.poner("busqueda_no", if (!on) no + f.clave else no)
    }

    fun poner(tipo: String, valor: String) = Ajustes.poner(claveDe(tipo), valor)
    /** Si la base de PlayerStream rellena huecos para ese tipo. */
    fun ponerRelleno(tipo: String, on: Boolean) = Ajustes.poner(claveRelleno(tipo), on)

    fun claveRelleno(tipo: String) = claveDe(tipo) + "_relleno"

    /** ¿Rellena la base de PlayerStream? Por defecto sí. */
    fun relleno(tipo: String): Boolean = Ajustes.si(claveRelleno(tipo), true)

    /** ¿Se usan los datos de PlayerStream para ese tipo, como fuente o como relleno de TMDB? */
    fun deBase(tipo: String): Boolean {
        val g = elegido(tipo)
        // Only TMDB takes the fill-in. TVDB or an add-on never uses the base.
        return g == NUESTRO || (g == TMDB && relleno(tipo))
    }

    /** Para qué tipos de ficha está elegido un complemento. */
    fun paraQue(url: String): List<String> = TIPOS.filter { tipo -> val a = addonDe(tipo); a != null && Addons.mismo(a, url) }

    /** Clave corta de un complemento: los primeros 4 bytes del SHA-1 de su url normalizada. */
    fun idCorto(url: String): String {
        // Four bytes give eight hex characters after "addon:". Normalising first makes url
        // variants share one key.
        val sha = MessageDigest.getInstance("SHA-1").digest(Addons.normalizar(url).toByteArray())
        return ADDON + sha.take(4).joinToString("") { "%02x".format(it) }
    }

    /** Un catálogo de búsqueda: qué complemento (url + nombre del addon), qué catálogo y de qué tipo de Stremio. */
    data class CatBusqueda(val url: String, val nombreAddon: String, val id: String, val nombre: String, val tipoStremio: String) {
        /** Identificador del catálogo entre las fuentes de la búsqueda. */
        val clave: String get() = "$BUSCA_CAT$url|$tipoStremio|$id"
    }

    class Fuente(val clave: String, val nombre: String, val cat: CatBusqueda? = null)
}
