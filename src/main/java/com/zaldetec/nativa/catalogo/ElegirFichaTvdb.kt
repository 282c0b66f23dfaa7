package com.zaldetec.nativa.catalogo

import org.json.JSONArray
import java.util.SortedMap

/**
 * Elecciones sobre los datos de TheTVDB.
 *
 * Funciones PURAS (sin red, sin estado).
 */
object ElegirFichaTvdb {

    /**
     * Codes 4, 5, 9 and 10 have no constant but are still in OFICIOS. Those roles are recognised
     * instead of falling back to porDefecto, yet stay out of DE_LA_FICHA.
     */
    const val DIRECTOR = 1
    const val GUION = 2
    const val ACTOR = 3
    const val CREADOR = 6
    const val PRODUCTOR = 7
    const val SHOWRUNNER = 8
    const val PRODUCTOR_EJECUTIVO = 11

    /** Los oficios que entran en la ficha. */
    val DE_LA_FICHA = setOf(
        DIRECTOR, GUION, ACTOR, CREADOR, PRODUCTOR, SHOWRUNNER,
        PRODUCTOR_EJECUTIVO,
    )

    /** Rol de TVDb (en minúsculas) → oficio. */
    private val OFICIOS = mapOf(
        "director" to DIRECTOR, "writer" to GUION, "actor" to ACTOR,
        "guest star" to 4, "crew" to 5, "creator" to CREADOR,
        "producer" to PRODUCTOR, "showrunner" to SHOWRUNNER,
        "musical guest" to 9, "host" to 10,
        "executive producer" to PRODUCTOR_EJECUTIVO,
    )

    /** El oficio de un rol de TVDb; [porDefecto] si no se reconoce. */
    fun oficio(porDefecto: Int, rol: String?): Int {
        // Null or unknown roles, after trimming and lowercasing, give porDefecto.
        val clave = rol?.trim()?.lowercase()
        return clave?.let { OFICIOS[it] } ?: porDefecto
    }

    /**
     * El REPARTO: solo actores con nombre, primero los destacados y luego por su orden.
     * Una entrada por persona, con hasta tres de sus papeles juntos.
     */
    fun reparto(personas: List<PersonaTvdb>, limite: Int = 40): List<PersonaTvdb> {
        // !destacada puts featured actors first, since false sorts before true. The input index
        // settles ties of orden.
        val ordenadas = personas
            .withIndex().filter { it.value.tipo == ACTOR && it.value.nombre.isNotBlank() }
            .sortedWith(compareBy({ !it.value.destacada }, { it.value.orden }, { it.index }))
            .map { it.value }
        // Por persona: la primera vez que sale y sus papeles, sin repetir ninguno
        val porPersona = LinkedHashMap<String, Pair<PersonaTvdb, MutableList<String>>>()
        for (p in ordenadas) {
            val papel = p.papel.trim()
            val ya = porPersona[quien(p)]
            if (ya == null) {
                // The first, best-ranked entry of a person is the one kept. Later entries only add
                // roles not seen yet.
                val clave = quien(p)
                val papeles = if (papel.isNotEmpty()) mutableListOf(papel) else mutableListOf()
                porPersona[clave] = p to papeles
                continue
            }
            if (papel.isNotEmpty()) {
                val papeles = ya.second
                if (!papeles.contains(papel)) papeles.add(papel)
            }
        }
        // The limit counts merged persons, not raw entries. Four roles A, B, C, D come out as "A /
        // B / C".
        return porPersona.values.take(limite).map { (p, papeles) ->
            p.copy(papel = papeles.take(3).joinToString(" / "))
        }
    }

    /** Quién es cada una, para no repetirla: su id si lo tiene; si no, el nombre normalizado. */
    private fun quien(p: PersonaTvdb) =
        if (p.id > 0) p.id.toString() else Busqueda.plano(p.nombre)

    /** Base del rango de ids (negativos) de las personas de TVDb. */
    const val PERSONA_TVDB = 10_000_000_000L

    /**
     * The Int is widened to Long before the sum, so it cannot overflow, and negating keeps these
     * ids apart from positive ones. Example: 123 → -10_000_000_123.
     */
    fun idPersona(personID: Int): Long = -(personID + PERSONA_TVDB)

    /** El id de TVDb de una persona de ese rango; null si el id no es de ahí. */
    fun personaDeId(personId: Long): Int? {
        // Anything above -PERSONA_TVDB, positive ids included, is outside the range.
        // -10_000_000_123 gives 123, while -PERSONA_TVDB itself gives 0 and is refused below.
        if (personId > -PERSONA_TVDB) return null
        val tvdbId = -personId - PERSONA_TVDB
        return if (tvdbId in 1L..Int.MAX_VALUE.toLong()) tvdbId.toInt() else null
    }

    /**
     * DE OFICIO: las personas con alguno de [oficios] y nombre, por su orden, sin repetir persona,
     * hasta [limite].
     */
    fun deOficio(
        personas: List<PersonaTvdb>,
        oficios: IntArray,
        limite: Int = 6
    ): List<PersonaTvdb> = personas
        .withIndex().filter { it.value.tipo in oficios && it.value.nombre.isNotBlank() }
        .sortedWith(compareBy({ it.value.orden }, { it.index }))
        .map { it.value }
        .distinctBy(::quien).take(limite)

    /** El reparto y, tras él, el resto de oficios de la ficha (hasta ocho de cada uno). */
    fun resumirPersonas(personas: List<PersonaTvdb>): List<PersonaTvdb> =
        reparto(personas) + (DE_LA_FICHA - ACTOR).flatMap { deOficio(personas, intArrayOf(it), 8) }

    /**
     * La saga elegida entre las candidatas marcadas como válidas y con id positivo: la de menor
     * tercer valor y, a igualdad, la de menor id. 0 si no hay ninguna.
     */
    fun elegirSaga(candidatas: List<Triple<Int, Boolean, Comparable<*>>>): Int =
        candidatas.filter { it.second && it.first > 0 }
            .minWithOrNull(compareBy({ it.third }, { it.first }))
            ?.first ?: 0

    /**
     * El nombre de una colección sin el sufijo de saga ("colección", "trilogy", "collection"…).
     * Si no queda nada, el nombre tal cual.
     */
    fun nombreSaga(nombre: String?): String {
        val g = (nombre ?: "").trim()
        val limpio = SUFIJO_SAGA.replace(g, "").trim()
        // A name that is only the suffix, such as "- Saga", is emptied by the regex, so the
        // original is returned.
        return limpio.ifEmpty { g }
    }

    /**
     * Matches, at the end only, a suffix after a hyphen in several languages, or an English or
     * German word after a space. "Alien - Colección" → "Alien", "Star Wars Collection" → "Star
     * Wars".
     */
    private val SUFIJO_SAGA = Regex(
        """(?:\s*-\s*(?:colecci[oó]n|trilog[ií]a|saga|collection|cole[cç][aã]o|collezione|sammlung|filmreihe|franchise)|\s+(?:franchise|collection|trilogy|filmreihe))\s*$""",
        RegexOption.IGNORE_CASE,
    )

    /** La clave de 11 caracteres de un enlace de YouTube; null si no lo es. */
    fun claveYoutube(enlace: String?): String? {
        val limpio = enlace?.trim() ?: return null
        // The 11-character key may follow watch?v= (with other parameters before it), embed/,
        // shorts/, v/, live/ or youtu.be/. The lookahead refuses longer tokens.
        return Regex("""(?:youtube(?:-nocookie)?\.com/(?:watch\?(?:[^#]*&)?v=|embed/|shorts/|v/|live/)|youtu\.be/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""")
            .find(limpio)?.groupValues?.get(1)
    }

    /** Código de idioma de dos letras; vacío si no se reconoce. */
    fun idiomaCorto(language: String?): String {
        val clave = language?.trim()?.lowercase() ?: return ""
        DOS[clave]?.let { return it }
        // Any other two-letter code passes as it is. Three-letter codes not listed give "".
        return if (clave.length == 2) clave else ""
    }

    /** Código de tres letras → código de dos letras. */
    private val DOS = mapOf(
        "spa" to "es", "eng" to "en", "fra" to "fr", "por" to "pt", "pt" to "pt", "deu" to "de",
        "ita" to "it", "cat" to "ca", "jpn" to "ja", "kor" to "ko", "zho" to "zh", "rus" to "ru",
        "nld" to "nl", "pol" to "pl", "swe" to "sv", "tur" to "tr", "ara" to "ar", "hin" to "hi",
        "dan" to "da", "nor" to "no", "fin" to "fi", "heb" to "he", "ell" to "el",
        "ces" to "cs", "hun" to "hu", "tha" to "th", "ind" to "id", "ukr" to "uk",
        "ron" to "ro", "glg" to "gl", "eus" to "eu",
    )

    /** Id de Wikidata de cada idioma → código de dos letras. */
    val IDIOMAS_WIKIDATA: Map<Int, String> = mapOf(
        1321 to "es", 1860 to "en", 150 to "fr", 5146 to "pt", 750553 to "pt", 188 to "de",
        652 to "it", 7026 to "ca", 5287 to "ja", 9176 to "ko", 7850 to "zh", 7737 to "ru",
        13955 to "ar", 1568 to "hi", 7411 to "nl", 809 to "pl", 9027 to "sv", 256 to "tr",
        9288 to "he", 9056 to "cs", 9067 to "hu", 9217 to "th", 9301 to "da", 9043 to "no",
        1412 to "fi",
    )

    /** El primero que no esté vacío, sin espacios alrededor; "" si no hay. */
    fun primero(vararg nombres: String?): String =
        nombres.firstOrNull { !it.isNullOrBlank() }?.trim() ?: ""

    /**
     * La certificación de EE. UU.: la del tipo de contenido pedido (película o serie); si no hay,
     * una sin tipo; si tampoco, la primera de EE. UU. "" si no hay ninguna.
     */
    fun certEeuu(contentRatings: JSONArray?, pelicula: Boolean): String {
        if (contentRatings == null) return ""
        val eeuu = (0 until contentRatings.length())
            .mapNotNull { contentRatings.optJSONObject(it) }
            .filter { it.optString("country").equals("usa", ignoreCase = true) && it.optString("name").trim().isNotEmpty() && !it.isNull("name") }
        val buscados = if (pelicula) setOf("movie", "movies", "film") else setOf("series", "serie", "tv", "show")
        val propia = eeuu.firstOrNull { it.optString("contentType").trim().lowercase() in buscados }
            ?: eeuu.firstOrNull { it.optString("contentType").trim().isEmpty() || it.isNull("contentType") }
            ?: eeuu.firstOrNull()
        return propia?.optString("name")?.trim().orEmpty()
    }

    /** El texto en [idioma] que no sea un alias; null si no hay. */
    fun enIdioma(traducciones: List<TraduccionTvdb>, idioma: String): String? =
        traducciones.firstOrNull { it.idioma == idioma && !it.alias && !it.texto.isNullOrBlank() }
            ?.texto?.trim()

    /** Si los capítulos siguen al día: menos de 30 días o de 12 horas (en segundos) desde [estreno]. */
    fun capitulosVigentes(
        estreno: Long,
        ahora: Long,
        hogarDeEstreno: Boolean,
    ): Boolean = ahora - estreno < if (hogarDeEstreno) 2_592_000L else 43_200L

    /**
     * Completa los huecos de [capitulos] con los de [yaControlados] (por id o por temporada y número)
     * y añade al final los de [yaControlados] que no estaban.
     */
    fun conIngles(
        capitulos: List<CapLibre>,
        yaControlados: List<CapLibre>,
    ): List<CapLibre> {
        // Only positive ids are indexed by id. For a repeated season and number, the last entry
        // wins.
        val porId = yaControlados.filter { it.id > 0 }.associateBy { it.id }
        val numerados = yaControlados.associateBy { it.temporada to it.numero }
        val vigentes = capitulos.map {
            // A match by id is preferred over season and number. With no match the chapter stays
            // as it is, and only blank, null or non-positive fields are filled.
            val ingles = porId[it.id] ?: numerados[it.temporada to it.numero] ?: return@map it
            it.copy(
                titulo = it.titulo.ifBlank { ingles.titulo },
                sinopsis = it.sinopsis.ifBlank { ingles.sinopsis },
                imagen = it.imagen ?: ingles.imagen,
                minutos = if (it.minutos > 0) it.minutos else ingles.minutos,
                fecha = it.fecha.ifEmpty { ingles.fecha },
            )
        }
        val mirados = vigentes.filter { it.id > 0 }.map { it.id }.toHashSet()
        val porClave = vigentes.map { it.temporada to it.numero }.toHashSet()
        val nuevos = yaControlados.filter {
            // An extra chapter is appended only when neither its positive id nor its season and
            // number is already present.
            if (it.id > 0 && it.id in mirados) return@filter false
            (it.temporada to it.numero) !in porClave
        }
        return vigentes + nuevos
    }

    /**
     * Chapters numbered 0 or less are dropped, except in season 0.
     */
    fun porTemporadas(capitulos: List<CapLibre>): SortedMap<Int, List<CapLibre>> {
        // Por número y, a igualdad, en el orden de entrada; un número repetido se queda con el primero
        val porTemporada: Map<Int, List<CapLibre>> = capitulos
            .filter { it.numero > 0 || it.temporada == 0 }
            .groupBy { it.temporada }
            .mapValues { (_, lista) ->
                lista.withIndex()
                    .sortedWith(compareBy({ it.value.numero }, { it.index }))
                    .map { it.value }
                    .distinctBy { it.numero }
            }
        return porTemporada.toSortedMap()              // las temporadas, en orden de número
    }

    /**
     * Orden de los vídeos: primero los de [idioma], luego los de inglés, luego los de [otroIdioma]
     * y el resto al final; a igualdad, los de TVDb delante. Sin clave vacía ni repetida.
     */
    fun ordenVideos(
        tvdb: List<VideoLibre>,
        ajenos: List<VideoLibre>,
        idioma: String,
        otroIdioma: String,
    ): List<VideoLibre> {
        fun grupo(v: VideoLibre): Int = when {
            v.idioma == idioma -> 0
            v.idioma == "en" -> 1
            // With an empty otroIdioma this group stays unused, so videos with no language are not
            // lifted into it.
            otroIdioma.isNotEmpty() && v.idioma == otroIdioma -> 2
            else -> 3
        }
        // TVDb videos come first in the sum, so on a repeated clave distinctBy keeps the TVDb
        // copy.
        return (tvdb.map { it.copy(deTvdb = true) } + ajenos.map { it.copy(deTvdb = false) })
            .filter { it.clave.isNotEmpty() }
            .distinctBy { it.clave }
            .withIndex()
            .sortedWith(compareBy({ grupo(it.value) }, { if (it.value.deTvdb) 0 else 1 }, { it.index }))
            .map { it.value }
    }

}
