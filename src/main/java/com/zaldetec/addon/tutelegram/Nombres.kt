package com.zaldetec.addon.tutelegram

import java.text.Normalizer
import kotlin.math.abs

/**
 * Lee nombres de fichero: de dónde sacar la temporada y el capítulo, qué parte del nombre es el título,
 * cuánto se parece a un título dado y cuáles son trozos («.001», «.002»…) o volúmenes de un archivo
 * partido.
 */
object Nombres {

    /** Palabras vacías que no cuentan como título. */
    private val VACIAS = setOf("el", "la", "los", "las", "un", "una", "lo", "the", "a", "an", "de", "del",
        "y", "e", "and", "of", "le", "les", "il", "der", "die", "das", "o", "os", "as")

    /** Extensiones de vídeo. */
    private val VIDEO = setOf("mkv", "mp4", "avi", "mov", "wmv", "m4v", "ts", "m2ts", "mts",
        "webm", "flv", "mpg", "mpeg", "vob", "iso")

    /** Los trozos numerados «.001», «.002»… */
    private val PARTE = Regex("""^(.*)\.(\d{3})$""")

    /** La extensión del nombre. */
    private val EXTENSION = Regex("""\.([a-z0-9]{2,4})$""", RegexOption.IGNORE_CASE)

    /** Los volúmenes «algo.part2.rar». */
    private val VOLUMEN: Regex
    /** Los volúmenes viejos «algo.r03» (el primero es algo.rar). */
    private val VOLUMEN_R: Regex
    /** Los volúmenes de arj «algo.a01». */
    private val VOLUMEN_A: Regex
    /** Los volúmenes «algo.2.rar». */
    private val VOLUMEN_N: Regex
    /** Las partes de zip «algo.z01». */
    private val PARTE_ZIP: Regex
    /** Lo que dice de cuántos trozos consta: «parte 2 de 10», «[2/10]». */
    private val TOTAL: List<Regex>

    /** Volúmenes de rar, nuevos o viejos. */
    private val VOLUMEN_RAR: Regex

    /** Extensiones de ficheros que no son trozos de un vídeo: subtítulos, imágenes, textos, audio… */
    private val NO_TROZO: Regex

    /** Las extensiones de archivo comprimido. */
    private val ARCHIVO: Regex

    /** Calidades, códecs, idiomas y demás palabras técnicas de los nombres. */
    private val TECNICAS: Set<String>

    /** Lo que corta el título: el año, la resolución, la temporada o el capítulo. */
    private val CORTE: List<Regex>

    /** Palabras genéricas de un nombre de fichero que no son el título de la obra. */
    private val GENERICAS: Set<String>

    /** Las genéricas más las de series, colecciones, canales y grupos. */
    private val RELLENO: Set<String>

    /** Una etiqueta al principio: entre corchetes, un paréntesis con «@» o un «@canal». */
    private val ETIQUETA_DELANTE =
        Regex("""^\s*(?:\[[^\]]*]|\([^)]*@[^)]*\)|@\S+)[\s\-_.:|]*""")

    /** Esa misma etiqueta en cualquier sitio del nombre. */
    private val ETIQUETA_DENTRO =
        Regex("""\[[^\]]*]?|\([^)]*@[^)]*\)?|[\p{L}\p{N}]*@[\p{L}\p{N}]*""")

    /** El id de TMDB escrito tal cual: «tmdb_id: 1396», «tmdb=1396»… */
    private val TMDB_DICHO =
        Regex("""(?i)(?<![a-z])tmdb(?:[\s_.\-]?id)?\s*[=:_\-\s]\s*(\d{1,8})(?!\d)""")

    /** El marcador de temporada seguido del de capítulo: «S02E08», «T2 Cap 8». */
    private val TEMPORADA_EPISODIO = Regex(
        """(?<![a-z0-9])(?:temporadas?|seasons?|temps?|t|s)\s*(\d{1,2})[^a-z0-9]{0,4}""" +
        """(?:x[^a-z0-9]{0,2})?""" +
        """(?:episodios?|episodes?|cap[ií]tulos?|caps?|eps?|e|c)\s*(\d{1,3})(?!\d)""",
        RegexOption.IGNORE_CASE)

    /** «temporada 1 episodio 13» y «episodio 13 temporada 1» escritos con palabras. */
    private val TEMPORADA_Y_EPISODIO_ESCRITOS =
        Regex("""temporada\s?(\d{1,2})\s?episodio\s?(\d{1,3})""")
    private val EPISODIO_Y_TEMPORADA_ESCRITOS =
        Regex("""episodio\s?(\d{1,3})\s?temporada\s?(\d{1,2})""")
    private val TEMPORADA_Y_PROGRAMA =
        Regex("""(?<![a-z0-9])(?:temporada|season)\s?(\d{1,2})\s{1,4}programa\s?(\d{1,3})(?![a-z0-9])""")

    /** La forma «2x01», «03x04», también con una resolución pegada detrás. */
    private val NXM = Regex("""(?<!\d)(\d{1,2})x(\d{1,3})(?=(?:480|576|720|1080|2160)p|(?!\d))""")

    /** «x264» y «x265» no son capítulos sino códecs. */
    private val CODEC = setOf(264, 265)

    /** El marcador pegado: «S0206». */
    private val T_PEGADA = Regex("""(?<![a-z0-9])[ts]([0-3]\d)(\d{2})(?![a-z0-9])""")

    /** El marcador de temporada seguido del número a secas: «Temporada 2 08». */
    private val TEMPORADA_Y_NUMERO = Regex(
        """(?<![a-z0-9'’´`])(?:temporadas?|seasons?|temps?|t|s)\s?(\d{1,2})\s{1,4}(\d{1,3})(?![a-z0-9])""",
        RegexOption.IGNORE_CASE)

    /** Resoluciones escritas sin la «p». */
    private val RESOLUCION_PELADA = setOf("240", "360", "480", "540", "576", "720")

    /** Temporada y capítulo juntos tras la palabra: «cap 108», «ep0208». */
    private val CAP_PEGADO = Regex(
        """(?<![a-z0-9])(?:cap[ií]tulos?|episodios?|episodes?|caps?|eps?)\s*(?<!\d)(\d{3,5})(?!\d)""")

    /** El número de capítulo suelto: «ep 7», «chapter 11». */
    private val EPISODIO_SUELTO = Regex(
        """(?<![a-z0-9'’´`])(?:episodios?|episodes?|cap[ií]tulos?|caps?|eps?|chapters?)\s?(\d{1,2})(?![a-z0-9])""",
        RegexOption.IGNORE_CASE)

    /** El número de temporada suelto: «temporada 1», «temp1», «s2». */
    private val TEMPORADA_SUELTA = Regex(
        """(?<![a-z0-9'’´`])(?:temporadas?|seasons?|temp|s|t)\s?(\d{1,2})(?![a-z0-9])""",
        RegexOption.IGNORE_CASE)

    /** Tres cifras al final del nombre: «nombre 508». */
    private val NUMERO_AL_FINAL = Regex("""(?<![a-z0-9])(\d{3})$""")

    /** El ova tras una temporada, con o sin marca de capítulo de por medio. */
    private val OVA_TRAS_TEMPORADA = Regex(
        """(?<![a-z0-9'’´`])(?:temporadas?|seasons?|temp|s|t)\s?\d{1,2}\s*""" +
        """(?:episodios?|episodes?|cap[ií]tulos?|caps?|eps?|e|c)?\s*ovas?\s*(\d{1,3})?(?![a-z0-9])""")

    /** El ova suelto, con número o sin él: «ova» o «ova 2». */
    private val OVA_SUELTO = Regex("""(?<![a-z0-9])ovas?\s*(\d{1,3})?(?![a-z0-9])""")

    /** Como CAP_PEGADO pero sin exigir separación delante: «1080pcap108». */
    private val CAP_SOLDADO = Regex(
        """(?:cap[ií]tulos?|episodios?|episodes?|caps?|eps?)\s*(?<!\d)(\d{3,5})(?!\d)""")

    /** Palabras técnicas que no cuentan cuando van pegadas delante de un capítulo. */
    private val NO_PEGADAS = setOf("temporada", "season", "capitulo", "episodio", "episode", "cap", "ep",
        "parte", "part", "completa", "complete")
    private val RESOLUCION = Regex("""\d{3,4}[pi]""")
    private val TRAMO_FINAL = Regex("""[a-z0-9.+]+$""")

    /** Nombres de página como «www.algo.com». */
    private val WEB = Regex(
        """(?<![a-z0-9])(?:www\.)?[a-z0-9-]+\.(?:com|net|org|tv|to|es|info|me|cc|ws|biz|club|eu)(?![a-z0-9])""",
        RegexOption.IGNORE_CASE)

    /** Códecs escritos con punto: «H.264», «x.265». */
    private val CODEC_ESCRITO = Regex("""(?<![a-z0-9])[hx]\.?26[45](?![0-9])""", RegexOption.IGNORE_CASE)

    /** Temporada y capítulo leídos de un nombre; temporadaDicha es falso cuando la temporada no venía escrita. */
    data class Capitulo(val temporada: Int, val episodio: Int, val temporadaDicha: Boolean = true)

    /**
     * La temporada y el capítulo de un nombre de fichero, o null. Con estricto no se supone la temporada
     * uno ni se lee el número suelto del final.
     */
    fun capitulo(texto: String, estricto: Boolean = false): Capitulo? {
        if (texto.isBlank()) return null
        val n = limpio(texto)
        // An OVA next to a season marker wins over every other reading and is reported as season
        // 0.
        OVA_TRAS_TEMPORADA.find(n)?.let { return Capitulo(0, numeroDelOva(it, n)) }
        (TEMPORADA_Y_EPISODIO_ESCRITOS.find(n)
            ?: EPISODIO_Y_TEMPORADA_ESCRITOS.find(n))?.let { m ->
            val uno = m.groupValues[1].toInt()
            val otro = m.groupValues[2].toInt()
            // Both written forms share this code. When the match starts with «temporada» the first
            // group is the season; otherwise it is the chapter.
            return Capitulo(uno.takeIf { m.value.startsWith("temporada") } ?: otro,
                otro.takeIf { m.value.startsWith("temporada") } ?: uno)
        }
        TEMPORADA_Y_PROGRAMA.find(n)?.let { m ->
            val capitulo = m.groupValues[2].toInt()
            // Chapter 0 is not accepted, and the search goes on with the next patterns.
            if (capitulo > 0) return Capitulo(m.groupValues[1].toInt(), capitulo)
        }
        TEMPORADA_EPISODIO.find(n)?.let {
            return Capitulo(it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        // Matches ending in 264 or 265 are skipped and the next one is tried, so a codec never
        // reads as a chapter.
        NXM.findAll(n).firstOrNull { it.groupValues[2].toInt() !in CODEC }?.let {
            return Capitulo(it.groupValues[1].toInt(), it.groupValues[2].toInt())
        }
        // «s0206» reads as season 2 chapter 6. The season digit pair is limited to 00–39.
        T_PEGADA.find(n)?.let { m ->
            val episodio = m.groupValues[2].toInt()
            if (episodio > 0) return Capitulo(m.groupValues[1].toInt(), episodio)
        }
        // Bare resolutions after the season, as in «temporada 2 720», are not chapters. Chapter 0
        // falls through here too.
        TEMPORADA_Y_NUMERO.find(n)?.let { m ->
            if (m.groupValues[2] !in RESOLUCION_PELADA && m.groupValues[2].toInt() > 0) {
                return Capitulo(m.groupValues[1].toInt(), m.groupValues[2].toInt())
            }
        }
        (CAP_PEGADO.findAll(n).firstOrNull { !noVale(n, it) }
            ?: CAP_SOLDADO.findAll(n).firstOrNull {
                // A match with nothing separating it in front counts only after a technical word
                // or a resolution, as in «1080pcap108».
                tecnicoPegadoAntes(n, it.range.first) && !noVale(n, it)
            })?.also { m ->
            val numero = m.groupValues[1]
            // Three digits split one plus two, longer ones two plus the rest. «108» is season 1
            // chapter 8, «0208» is season 2 chapter 8, and «10208» is season 10 chapter 208.
            val cortes = if (numero.length == 3) 1 else 2
            val capitulo = numero.substring(cortes).toInt()
            if (capitulo > 0) return Capitulo(numero.substring(0, cortes).toInt(), capitulo)
        }
        // A lone OVA is read only when no season-and-chapter reading was found above.
        OVA_SUELTO.find(n)?.let { return Capitulo(0, numeroDelOva(it, n)) }
        // Chapter 0 skips this reading and goes on to the trailing-number check.
        EPISODIO_SUELTO.find(n)?.let { ep ->
            if (ep.groupValues[1].toInt() <= 0) return@let
            val temporada = TEMPORADA_SUELTA.find(n)?.groupValues?.get(1)?.toInt()
            // The season may be anywhere in the name, before or after the chapter.
            if (temporada != null) return Capitulo(temporada, ep.groupValues[1].toInt())
            // When no season is written, season 1 is assumed and marked as not said.
            if (!estricto) return Capitulo(1, ep.groupValues[1].toInt(), temporadaDicha = false)
        }
        // Strict mode stops here and never reads a trailing number.
        if (estricto) return null
        val trasWeb = WEB.replace(sinExtension(texto), " ")
        // Technical words, resolutions and years are dropped before looking at the end.
        val libre = palabras(CODEC_ESCRITO.replace(trasWeb, " "))
            .filter { it !in TECNICAS && !it.matches(Regex("""\d{3,4}[pi]|(19|20)\d\d""")) }
            .joinToString(" ")
        NUMERO_AL_FINAL.find(libre)?.let { m ->
            val numero = m.groupValues[1]
            // A bare resolution, or a number with nothing before it, gives no chapter.
            if (numero in RESOLUCION_PELADA || libre.substring(0, m.range.first).isBlank()) return null
            if (numero.substring(1).toInt() <= 0) return null
            // «nombre 508» is season 5 chapter 8, while «nombre 500» was rejected just above.
            return Capitulo(numero.substring(0, 1).toInt(), numero.substring(1).toInt())
        }
        return null
    }

    private fun cap(temporada: Int, episodio: Int, temporadaDicha: Boolean = true) =
        Capitulo(temporada, episodio, temporadaDicha)

    /** Minúsculas, separadores como espacios y «s01e02» despegado de lo que lo rodea. */
    private fun limpio(texto: String): String = texto.lowercase()
        .replace('×', 'x')
        .replace(Regex("""[._\-\[\]()]+"""), " ")
        .replace(Regex("""(?<=[a-z])(s\d{2}e\d{2})(?=\s|$|(?:480|576|720|1080|2160)p)"""), " $1")
        .replace(Regex("""(s\d{2}e\d{2})((?:480|576|720|1080|2160)p)"""), "$1 $2")

    /** Si el número hallado es en realidad una resolución o un año. */
    private fun noVale(n: String, m: MatchResult): Boolean {
        val numero = m.groupValues[1]
        // A «p» or «i» right after the number means a resolution, as in «ep 1080p».
        val siguiente = n.getOrNull(m.groups[1]!!.range.last + 1)
        if (siguiente == 'p' || siguiente == 'i') return true
        // Four digits from 1950 to 2035 are taken as a year.
        if (numero.length == 4 && numero.toInt() in 1950..2035) return true
        return false
    }

    /** El número del ova, o el del capítulo suelto, o el uno. */
    private fun numeroDelOva(m: MatchResult, n: String) = m.groupValues[1].toIntOrNull()?.takeIf { it > 0 }
        ?: EPISODIO_SUELTO.find(n)?.groupValues?.get(1)?.toInt()?.takeIf { it > 0 }
        ?: 1

    private fun parecidoDeLineaIgual(a: String, b: String) = a == b || unaLetra(a, b)

    /** Si justo antes de la posición acaba pegada una palabra técnica o una resolución. */
    private fun tecnicoPegadoAntes(n: String, inicio: Int): Boolean {
        val tramo = TRAMO_FINAL.find(n.substring(0, inicio))?.value ?: return false
        // Every suffix of at least two characters of the run before the position is tried, so
        // «1080pcap» finds «1080p». Chapter words in NO_PEGADAS don't count.
        for (i in 0 until tramo.length - 1) {
            val t = tramo.substring(i)
            if ((t in TECNICAS && t !in NO_PEGADAS) || RESOLUCION.matches(t)) return true
        }
        return false
    }

    /** El id sin ceros a la izquierda. */
    private fun limpiarCeroTmdb(m: MatchResult) =
        m.groupValues[1].trimStart('0').ifEmpty { "0" }

    /** Las palabras del nombre que caen donde debería ir el título. */
    private fun zona(dichos: List<String>, nombre: String): List<String> {
        var n = WEB.replace(sinExtension(nombre), " ")
        // Se quitan una a una las etiquetas del principio.
        var etiqueta = ETIQUETA_DELANTE.find(n)
        while (etiqueta != null && etiqueta.value.isNotBlank()) {
            // Leading tags are removed one at a time, since they may come stacked, as in «[a] @b
            // Obra».
            n = n.substring(etiqueta.range.last + 1)
            etiqueta = ETIQUETA_DELANTE.find(n)
        }
        // Tags inside the name become a technical word, so the title is cut there.
        n = ETIQUETA_DENTRO.replace(n, " 2160p ")
        val del = dichos.flatMap { palabras(it) }.toSet()
        val partes = palabras(n)
        var i = 0
        // Leading cutting words and filler are skipped. The title is the run up to the next
        // cutting word.
        while (i < partes.size && (zonaCorta(del, partes[i]) || partes[i] in RELLENO)) i++
        var j = i
        while (j < partes.size && !zonaCorta(del, partes[j])) j++
        return partes.subList(i, j)
    }

    /** Si la palabra corta el título: técnica o de las de CORTE, salvo que sea de los títulos dichos. */
    private fun zonaCorta(del: Set<String>, parte: String): Boolean {
        // Words of the given titles never cut, so a title holding a year or «s2» stays whole.
        if (parte in del) return false
        if (parte in TECNICAS) return true
        return CORTE.any { it.matches(parte) }
    }

    /**
     * Las palabras del nombre hasta la primera que corta el título; las de genericas no cortan.
     * Si no queda ninguna, todas.
     */
    fun zonaDelTitulo(texto: String, genericas: Set<String> = emptySet()): List<String> {
        val palabras = palabras(sinExtension(texto))
        // Words in genericas don't cut; parecido passes the title's own words here.
        val corte = palabras.indexOfFirst { p ->
            p !in genericas && (p in TECNICAS || CORTE.any { it.matches(p) })
        }
        val titulo = if (corte < 0) palabras else palabras.subList(0, corte)
        // If the first word already cuts, all the words are kept instead of none.
        return titulo.ifEmpty { palabras }
    }

    /** Cuántas partes dice el nombre que hay: «parte 2 de 10», «[2/10]». 0 si no lo dice. */
    fun totalDePartes(texto: String): Int {
        for (re in TOTAL) for (m in re.findAll(texto)) {
            val parte = m.groupValues[1].toInt()
            val total = m.groupValues[2].toInt()
            // Only a total from 2 to 999 with the part inside it counts, and the first such match
            // wins. «[2/10]» gives 10, while «parte 3 de 2» is ignored.
            if (total in 2..999 && parte in 1..total) return total
        }
        return 0
    }

    /** Si dos palabras distintas de cinco letras o más difieren en una sola letra. */
    internal fun unaLetra(a: String, b: String): Boolean {
        // «titanic» and «titanics» differ in one letter. «casa» and «cosa» don't count because
        // they are under five letters.
        if (a.length < 5 || b.length < 5 || abs(a.length - b.length) > 1 || a == b) return false
        var i = 0; var j = 0; var fallos = 0
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) { i++; j++; continue }
            // A second mismatch ends the comparison.
            if (++fallos > 1) return false
            // Una letra de más o de menos, en el lado que toca.
            if (a.length > b.length) i++
            else if (a.length < b.length) j++
            else { i++; j++ }
        }
        // Letters left over at the end count as differences. «titanics» against «titanic» ends
        // with one left over, which is allowed.
        return fallos + (a.length - i) + (b.length - j) <= 1
    }

    /**
     * Cuánto se parece un nombre de fichero a un título, de 1 a 100; 0 si no se parece. Cada palabra útil
     * del título se busca:
     *  - en la zona del título del nombre (EN_LA_ZONA),
     *  - con una letra de diferencia en esa zona (CON_ERRATA),
     *  - en otra parte del nombre (LEJOS),
     *  - dentro de las palabras del nombre pegadas (PEGADA),
     *  - o en ningún sitio (NO_ESTA).
     */
    fun parecido(titulo: String, nombre: String): Int {
        val palabrasTitulo = palabras(titulo)
        if (palabrasTitulo.isEmpty()) return 0
        // A title made only of empty words keeps them all.
        val utiles = palabrasTitulo.filter { it !in VACIAS }.ifEmpty { palabrasTitulo }
        val zonaTitulo = zonaDelTitulo(nombre, palabrasTitulo.toSet())
        val partes = palabras(sinExtension(nombre))
        val junto = partes.joinToString("")
        // Only a glued title of six letters or more counts as found glued.
        val juntoTitulo = listOf(palabrasTitulo, utiles).any {
            val j = it.joinToString(""); j.length >= 6 && junto.contains(j)
        }
        val leyendas = utiles.map { dondeEsta(it, zonaTitulo, partes, junto) }
        val fuera = leyendas.count { it == NO_ESTA }
        // A missing word rejects the name unless the title appears glued. Titles with four or more
        // useful words tolerate exactly one missing word.
        if (fuera > 0 && !juntoTitulo && (utiles.size < 4 || fuera > 1)) return 0
        val pifia = leyendas.count { it == CON_ERRATA }
        val pegada = leyendas.count { it == PEGADA }
        // Words found away from the title zone cost 15 each, counted at most twice.
        val lejos = leyendas.count { it == LEJOS }.coerceAtMost(2)
        val propio = zonaTitulo.count { p -> palabrasTitulo.none { it == p || unaLetra(p, it) } }
        // Worked example, title «La casa de papel», name «LaCasaDePapel.S01E01.mkv». The whole
        // title is found glued. «casa» and «papel» are PEGADA, costing 16. The zone word
        // «lacasadepapel» is not a title word, costing 3. Being glued with a PEGADA word costs 10
        // more: 100 - 3 - 16 - 10 = 71.
        var valor = 100 - 3 * propio
        if (!juntoTitulo) valor -= 10 * fuera
        valor -= 5 * pifia
        valor -= 8 * pegada
        valor -= 15 * lejos
        if (juntoTitulo && leyendas.any { it == NO_ESTA || it == PEGADA }) valor -= 10
        // A name that passes the check above scores at least 1, so 0 always means no match.
        return maxOf(1, valor)
    }

    /**
     * The order of checks sets the label: exact in the zone, one letter off in the zone, elsewhere
     * in the name, inside the joined name, or missing.
     */
    private fun dondeEsta(s: String, titulo: List<String>, partes: List<String>, junto: String): Int {
        if (s in titulo) return EN_LA_ZONA
        if (titulo.any { unaLetra(s, it) }) return CON_ERRATA
        // Fuera de la zona del título, pero en el nombre.
        if (s.length >= 3 && s in partes) return LEJOS
        if (s.length >= 5 && partes.any { unaLetra(s, it) }) return LEJOS
        if (s.length >= 4 && s in junto) return PEGADA
        return NO_ESTA
    }

    /**
     * El mayor parecido entre los títulos y el nombre o, si el nombre no trae título, sus tres primeras
     * líneas de detalles. Con dudoso solo cuentan el nombre y las líneas que encajan con los títulos.
     */
    fun mejorParecido(
        titulos: List<String>, nombre: String, detalles: String,
        dudoso: Boolean = false, porInicio: Boolean = false,
    ): Int {
        // Detail lines are used only when the name has no title of its own, and then only the
        // first three non-empty ones.
        val avisos = if (nombreSinTitulo(nombre))
            detalles.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(3) else emptyList()
        val conNombre = !dudoso || encaja(titulos, porInicio, nombre)
        val utiles = avisos.let { lineas -> if (dudoso) lineas.filter { encaja(titulos, porInicio, it) } else lineas }
        // An empty list of titles gives 0.
        return titulos.maxOfOrNull { titulo ->
            val porNombre = if (conNombre) parecido(titulo, nombre) else 0
            // A line scores 5 less than the same match in the name.
            val porLinea = utiles.maxOfOrNull { linea -> parecidoDeLinea(titulo, linea) - 5 } ?: 0
            maxOf(porNombre, porLinea)
        } ?: 0
    }

    /** Si el nombre trae solo el título o, con porInicio, empieza por él. */
    private fun encaja(titulos: List<String>, porInicio: Boolean, nombre: String) =
        soloElTitulo(titulos, nombre) || (porInicio && empiezaPorElTitulo(titulos, nombre))

    /** El parecido de una línea de texto que debe empezar, casi, por el título. */
    fun parecidoDeLinea(titulo: String, linea: String): Int {
        val palabrasTitulo = palabras(titulo)
        if (palabrasTitulo.isEmpty()) return 0
        val utiles = palabrasTitulo.filter { it !in VACIAS }.ifEmpty { palabrasTitulo }
        val partes = palabras(linea)
        val junto = palabrasTitulo.joinToString("")
        // El título escrito todo junto al principio de la línea.
        if (junto.length >= 6 && partes.take(3).any { dicho ->
                dicho.startsWith(junto) || dicho.startsWith(utiles.joinToString(""))
            }) return parecido(titulo, linea)
        // La primera palabra útil del título, entre las cuatro primeras de la línea.
        var donde = partes.indexOfFirst { parecidoDeLineaIgual(it, utiles[0]) }
        // The first useful title word must be among the first four words of the line, exactly or
        // one letter off.
        if (donde < 0 || donde > 3) return 0
        // Words before it may only be title, generic or technical words, or words without letters.
        for (texto in partes.subList(0, donde))
            if (texto !in palabrasTitulo && texto !in GENERICAS && texto !in TECNICAS && texto.any(Char::isLetter))
                return 0
        // Cada palabra siguiente, a tres como mucho de la anterior.
        for (parte in utiles.drop(1)) {
            // Each following word must be within three places of the previous one. Running off the
            // end of the line means no match.
            donde = (donde + 1..minOf(partes.size - 1, donde + 3))
                .firstOrNull { parecidoDeLineaIgual(partes[it], parte) } ?: return 0
        }
        return parecido(titulo, linea)
    }

    /**
     * Si el nombre trae un capítulo una vez quitadas las palabras con cifras de conTemporada.
     */
    fun pareceCapitulo(serie: String, conTemporada: String): Boolean {
        // Words with digits from conTemporada are taken out of the name first, so they aren't read
        // as a chapter.
        val temporada = palabras(conTemporada)
            .filter { parte -> parte.any(Char::isDigit) }.toSet()
        if (temporada.isEmpty())
            return capitulo(serie) != null

        val nombre = palabras(sinExtension(serie)).filter { it !in temporada }.joinToString(" ")
        return capitulo(nombre) != null
    }

    /** Si ninguna palabra del nombre puede ser título: todas cortas, sin letras, genéricas o técnicas. */
    fun nombreSinTitulo(nombre: String): Boolean = palabras(sinExtension(nombre)).all { parte ->
        parte.length < 3 || !parte.any(Char::isLetter) ||
            parte in GENERICAS || parte in TECNICAS || CORTE.any { it.matches(parte) }
    }

    /** Un nombre que empieza por el número del capítulo y sigue con su título: «08 - Título.mkv». */
    fun numeroYTitulo(nombre: String): Pair<Int, String>? {
        // «08 - Título.mkv» gives (8, «Título»). A separator after the number is required, so «08
        // Título» gives null.
        val m = Regex("""^\s*(\d{1,3})\s*[.\-_)]+\s*(.+)$""").find(sinExtension(nombre)) ?: return null
        return m.groupValues[1].toInt() to m.groupValues[2]
    }

    /** Si es una parte de zip «.z01». */
    fun esParteZip(nombre: String): Boolean = PARTE_ZIP.containsMatchIn(nombre)

    /**
     * Si es un trozo de un fichero partido. Un «.001» que llega como vídeo solo cuenta si el fichero
     * entero es un vídeo o un archivo.
     */
    fun esTrozo(nombre: String, mimeType: String = ""): Boolean {
        val (padre, parte) = parte(nombre)
        // The «.000» piece numbers as 0, so it needs esCero to count. A «.NNN» piece that arrives
        // as video counts only when the whole file is a video or an archive; other pieces count
        // whenever their number is above 0.
        return (parte > 0 || esCero(nombre)) &&
            (!PARTE.containsMatchIn(nombre) || !mimeType.startsWith("video/") ||
                esDeVideo(padre) || ARCHIVO.containsMatchIn(padre))
    }

    /** Si es el trozo «.000». */
    fun esCero(nombre: String): Boolean = PARTE.find(nombre)?.groupValues?.get(2) == "000"

    /** Si es un volumen viejo «.r01» o «.a01». */
    fun esVolumenViejo(nombre: String): Boolean =
        VOLUMEN_R.containsMatchIn(nombre) || VOLUMEN_A.containsMatchIn(nombre)

    /** Si el nombre es una sola palabra vacía. */
    fun esVacia(texto: String): Boolean {
        val partes = palabras(texto)
        return partes.size == 1 && partes[0] in VACIAS
    }

    /** Si el fichero es un vídeo, o un archivo o trozo que puede contener uno. */
    fun esVideo(nombre: String, mimeType: String): Boolean {
        val (padre, numero) = parte(nombre)
        if (esDeVideo(padre)) return true
        // A piece whose whole file is a rar volume is not a video.
        if (VOLUMEN_RAR.containsMatchIn(padre)) return false
        // Whole archives count, since they may hold a video.
        if (ARCHIVO.containsMatchIn(padre)) return true
        if (Regex(
                """\.part\d+\.rar$|\.r\d\d$|\.(rar|zip|7z|srt|ass|sub|idx|nfo|txt|jpg|png|pdf|apk|exe)$""",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(padre)) return false
        // A numbered piece below 100 counts unless the whole file is subtitles, an image, text,
        // audio or a program.
        if (PARTE.containsMatchIn(nombre) && numero < 100 && !NO_TROZO.containsMatchIn(padre)) return true
        // Otherwise the MIME type decides, and an empty one gives false.
        return mimeType.startsWith("video/")
    }

    /** Si la extensión es de vídeo. */
    private fun esDeVideo(nombre: String): Boolean {
        val extension = EXTENSION.find(nombre)?.groupValues?.get(1) ?: return false
        return extension.lowercase() in VIDEO
    }

    /** El nombre del fichero sin la parte ni la extensión. */
    fun sinExtension(nombre: String): String {
        // The piece suffix goes first, then an archive extension, then one video extension.
        // «Obra.2019.mkv.001» gives «Obra.2019».
        val (padre, _) = parte(nombre)
        // Fuera la extensión de archivo.
        val trozo = ARCHIVO.find(padre)?.let { padre.substring(0, it.range.first) } ?: padre
        // Y la de vídeo, si la hay.
        val m = EXTENSION.find(trozo) ?: return trozo
        return if (m.groupValues[1].lowercase() in VIDEO) trozo.substring(0, m.range.first) else trozo
    }

    /**
     * Las palabras del texto en minúsculas y sin acentos, partido por todo lo que no sea letra o cifra;
     * los apóstrofos se quitan sin partir.
     */
    fun palabras(texto: String): List<String> {
        // Decomposing and dropping the marks turns «é» into «e» and «ñ» into «n».
        val sinAcentos = Normalizer
            .normalize(texto.lowercase(), Normalizer.Form.NFD)
            .replace(MARCAS, "")
            .replace('&', ' ')
            .replace("'", "")
            .replace("’", "")
        // Anything outside a–z and 0–9 splits words, so letters of other scripts are dropped.
        // «don't» gives «dont», and «Obra1997» gives «obra» and «1997».
        return sinAcentos.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
            // Una palabra con el año pegado («obra1997») se parte en dos.
            .flatMap { parte -> PEGADO_AL_ANIO.matchEntire(parte)?.groupValues?.drop(1) ?: listOf(parte) }
    }

    /** Si el nombre no trae más título que alguno de los dados. */
    fun soloElTitulo(titulos: List<String>, nombre: String): Boolean {
        val titulo = zona(titulos, nombre)
        // An empty zone never matches.
        if (titulo.isEmpty()) return false
        val partesTitulos = titulos.flatMap { palabras(it) }.toSet()
        // Los títulos sin espacios, para las palabras que el nombre trae pegadas.
        val sinEspacios = titulos.map { palabras(it).joinToString("") }
        var encontradas = false
        for (it in titulo) {
            // Words of four letters or more may be pieces of a title written without spaces.
            if (it in partesTitulos || partesTitulos.any { p -> unaLetra(it, p) } ||
                (it.length >= 4 && sinEspacios.any { s -> s.contains(it) })) {
                encontradas = true
                continue
            }
            // Any other word is allowed only if it is empty or filler, or a single letter after a
            // title word was found.
            if (it !in VACIAS && it !in RELLENO && (it.length != 1 || !encontradas)) return false
        }
        return true
    }

    /** Si el nombre, sin palabras vacías ni de relleno, empieza por las palabras de alguno de los títulos. */
    fun empiezaPorElTitulo(titulos: List<String>, nombre: String): Boolean {
        val zona = zona(titulos, nombre).filter { it !in VACIAS && it !in RELLENO }
        return titulos.any { titulo ->
            val utiles = palabras(titulo).filter { it !in VACIAS }
            // The first useful zone words must equal the title's useful words in order, and those
            // must total at least three letters.
            utiles.isNotEmpty() && utiles.sumOf { it.length } >= 3 && zona.take(utiles.size) == utiles
        }
    }

    /** El número de temporada suelto del nombre. */
    fun temporadaSuelta(nombre: String): Int? =
        TEMPORADA_SUELTA.find(limpio(nombre))?.groupValues?.get(1)?.toInt()

    /** Los ids de TMDB escritos en los textos. */
    fun tmdbDicho(vararg textos: String): Set<String> =
        textos.flatMap { texto -> TMDB_DICHO.findAll(texto).map { limpiarCeroTmdb(it) }.toList() }.toSet()

    /** Si el nombre del fichero es el de esa temporada y ese capítulo. */
    fun esElCapitulo(
        temporada: Int, episodio: Int, nombre: String, nombreGuia: String,
        carpeta: String, plancha: String?,
    ): Boolean {
        // The name is read leniently, the guide name only strictly.
        val dicho = capitulo(nombre) ?: capitulo(nombreGuia, estricto = true)
        if (dicho != null) {
            // An unwritten season is taken from the folder, then from the guide name, and
            // otherwise stays the assumed 1.
            val deTemporada = if (dicho.temporadaDicha) dicho.temporada
                else temporadaSuelta(carpeta) ?: temporadaSuelta(nombreGuia) ?: dicho.temporada
            return deTemporada == temporada && dicho.episodio == episodio
        }
        // Failing a reading, a name like «08 - Título» must match the chapter, and plancha must
        // resemble the title part; without plancha it never matches.
        val uno = numeroYTitulo(nombre) ?: return false
        if (uno.first != episodio) return false
        val dedicio = temporadaSuelta(carpeta) ?: temporadaSuelta(nombreGuia)
        return (dedicio == null || dedicio == temporada) && plancha != null && parecido(plancha, uno.second) > 0
    }

    /** El nombre del fichero entero y el número de trozo o volumen; 0 si no es un trozo. */
    fun parte(nombre: String): Pair<String, Int> {
        // This is checked first, so «algo.rar.001» gives («algo.rar», 1). A «.000» piece gives 0,
        // the same as no piece at all.
        PARTE.find(nombre)?.let { return it.groupValues[1] to it.groupValues[2].toInt() }
        VOLUMEN.find(nombre)?.let { return it.groupValues[1] + ".rar" to it.groupValues[2].toInt() }
        VOLUMEN_N.find(nombre)?.let { return it.groupValues[1] + ".rar" to it.groupValues[2].toInt() }
        // Old rar volumes are numbered after the first «algo.rar», which counts as 1: «algo.r00»
        // gives 2 and «algo.r03» gives 5.
        VOLUMEN_R.find(nombre)?.let { return it.groupValues[1] + ".rar" to it.groupValues[2].toInt() + 2 }
        // Arj works the same way, with «algo.arj» as 1, so «algo.a01» gives 2.
        VOLUMEN_A.find(nombre)?.let { return it.groupValues[1] + ".arj" to it.groupValues[2].toInt() + 1 }
        PARTE_ZIP.find(nombre)?.let { return it.groupValues[1] + ".zip" to it.groupValues[2].toInt() }
        return nombre to 0
    }

    /** El texto sin acentos ni otras marcas diacríticas. */
    fun sinAcentos(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD).replace(MARCAS, "")

    /** Las marcas diacríticas sueltas tras normalizar. */
    private val MARCAS = Regex("""\p{Mn}+""")

    /** Una palabra con el año pegado: «obra1997». */
    private val PEGADO_AL_ANIO = Regex("""([a-z]{2,})((?:19|20)\d\d)""")

    /**
     * These labels are only compared for equality, never ordered.
     */
    private const val EN_LA_ZONA = 0
    private const val CON_ERRATA = 1
    private const val PEGADA = 2
    private const val LEJOS = 3
    private const val NO_ESTA = 4

    /**
     * The vals declared above without a value are set here, once, before any function of the
     * object runs.
     */
    init {
        VOLUMEN = Regex("""^([\s\S]*)\.part(\d{1,3})\.rar$""", RegexOption.IGNORE_CASE)
        VOLUMEN_R = Regex("""^([\s\S]*)\.r(\d{2,3})$""", RegexOption.IGNORE_CASE)
        VOLUMEN_A = Regex("""^([\s\S]*)\.a(\d{2,3})$""", RegexOption.IGNORE_CASE)
        VOLUMEN_N = Regex("""^([\s\S]*)\.(\d{1,3})\.rar$""", RegexOption.IGNORE_CASE)
        PARTE_ZIP = Regex("""^([\s\S]*)\.z(\d{2,3})$""", RegexOption.IGNORE_CASE)
        TOTAL = listOf(
            Regex(
                """\b(?:part[ea]?s?|pt)\.?\s*(\d{1,3})\s*(?:/|\bde\b|\bof\b)""" +
                    """\s*(\d{1,3})\b""",
                RegexOption.IGNORE_CASE,
            ),
            Regex("""[(\[]\s*(\d{1,3})\s*/\s*(\d{1,3})\s*[)\]]"""),
        )
        VOLUMEN_RAR = Regex("""\.part\d+\.rar$|\.r\d\d$""", RegexOption.IGNORE_CASE)
        NO_TROZO = Regex(
            """\.(srt|ass|ssa|sub|idx|vtt|sup|smi|sbv|ttml|dfxp|jpg|jpeg|png|gif|webp|bmp|txt|nfo|pdf|doc""" +
                """|docx|epub|html|mp3|flac|aac|ogg|wav|m4a|opus|exe|apk|msi|dmg|torrent|json)$""",
            RegexOption.IGNORE_CASE)
        ARCHIVO = Regex("""\.(7z|rar|zip|tar|arj)$""", RegexOption.IGNORE_CASE)
        TECNICAS = setOf(
            "2160p", "1080p", "1080i", "720p", "576p", "480p",
            "4k", "uhd", "fhd", "hd", "sd",
            "hdr", "hdr10", "dv", "dovi",
            "x264", "x265", "h264", "h265", "hevc", "avc", "av1",
            "aac", "ac3", "eac3", "ddp", "dd", "dts", "truehd", "atmos", "flac",
            "web", "webrip", "webdl", "bluray", "bdrip", "brrip", "bdremux", "remux",
            "dvdrip", "hdtv", "microhd", "hdrip", "proper", "repack", "10bit", "8bit",
            "castellano", "espanol", "latino", "ingles", "english", "spanish",
            "vose", "vos", "subs", "subtitulado", "subtitulada", "dual", "multi",
            "spa", "eng", "lat", "cast", "esp",
            "temporada", "season", "capitulo", "episodio", "episode", "cap", "ep",
            "parte", "part", "completa", "complete",
            "mkv", "mp4", "avi",
        )
        CORTE = listOf(
            Regex("""(19|20)\d\d"""),
            Regex("""\d{3,4}[pi]"""),
            // Marcas de capítulo: «s01e02», «2x01».
            Regex("""s\d{1,2}e\d{1,3}"""), Regex("""\d{1,2}x\d{1,3}"""),
            Regex("""[st]\d{1,2}"""), Regex("""e\d{1,3}"""),
        )
        GENERICAS = setOf(
            "video", "videos", "vid", "img", "movie", "movies",
            "pelicula", "peliculas", "peli", "film",
            "telegram", "file", "archivo", "media", "clip",
            "nuevo", "new", "full", "estreno", "ver", "online",
        )
        RELLENO = GENERICAS + setOf(
            "serie", "series", "tv", "show", "miniserie", "saga", "coleccion", "collection",
            "trilogia", "canal", "channel", "grupo", "group",
        )
    }
}
