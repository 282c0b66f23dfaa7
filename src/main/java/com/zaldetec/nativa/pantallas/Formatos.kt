/*
 * Formats counts, dollar amounts, ISO dates and date patterns for the app's language. That
 * language is the short code taken from Idiomas.app() unless a code is passed in. Each public
 * function branches on that short code, and codes without a branch get Spanish output. Thousands
 * grouping comes from the root locale's "%,d" with its commas swapped for the language's
 * separator. The exception is Hindi, which builds Indian grouping by hand. dinero relies on miles
 * and unDecimal, fechaLarga reads month names from MESES, and the pattern functions return
 * date-format patterns with literal text in single quotes.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.datos.Idiomas
import java.util.Locale

/** Miles con separador del idioma de la app (es 1.234 · en 1,234 · fr 1 234 · de 1.234 · pt 1.234). */
fun conMiles(n: Long, lang: String = idiomaCorto()): String =
    when (lang) {
        "en", "ja" -> miles(n, ",") // Japón también agrupa miles con coma
        "fr" -> miles(n, "\u202f") // fr usa espacio estrecho sin salto
        "de", "it", "pt" -> miles(n, ".")
        "hi" -> gruposIndios(n) // grupos hindúes: 12,50,000
        else -> String.format(Locale("es", "ES"), "%,d", n)
    }

/**
 * Widens to Long and always uses the app language, since this overload takes no language argument.
 */
fun conMiles(n: Int): String = conMiles(n.toLong())

/** Parte por grupos hindúes (…,00,000): últimos 3 y luego de 2 en 2. */
private fun gruposIndios(n: Long): String {
    val s = kotlin.math.abs(n).toString()
    // Up to three digits need no separator, e.g. -750 stays "-750".
    if (s.length <= 3) return (if (n < 0) "-" else "") + s
    val ultimos = s.takeLast(3)
    // Reversing lets chunked(2) group from the right, e.g. 1250000 gives rest "1250", reversed
    // "0521", chunks "05,21", reversed again "12,50", and the result "12,50,000".
    val resto = s.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
    return "${if (n < 0) "-" else ""}$resto,$ultimos"
}

/**
 * Locale.ROOT always groups with commas, so the replace swaps them cleanly, e.g. 1234 with "."
 * gives "1.234".
 */
private fun miles(
    n: Long,
    sep: String,
) = String.format(Locale.ROOT, "%,d", n).replace(",", sep)

/**
 * Keeps the part before the first hyphen in lowercase, so "pt-BR" becomes "pt" and a code without
 * a hyphen is kept whole.
 */
private fun idiomaCorto(): String = Idiomas.app().substringBefore('-').lowercase()

/** Locale del idioma de la app; "es" si no hay idioma. */
fun localDeLaApp(): Locale {
    val corto = idiomaCorto()
    // An empty app language falls back to a Spanish Locale.
    return Locale(if (corto.isEmpty()) "es" else corto)
}

/** Dinero en dólares en el idioma de la app (es M$ · en $146.9M · fr 122 M$ · de 18,3 Mrd. $). */
fun dinero(
    n: Long,
    lang: String = idiomaCorto(),
): String =
    when (lang) {
        "en" -> {
            // Billions keep one decimal and millions are rounded to a whole number, e.g.
            // 1_500_000_000 gives "$1.5B", 2_000_000_000 gives "$2B" and 146_900_000 gives
            // "$147M". Smaller or negative values take the last branch.
            if (n >= 1_000_000_000) "$" + unDecimal(n / 1e9, false) + "B" else if (n >= 1_000_000) "$${kotlin.math.round(n / 1e6).toLong()}M" else "$" + miles(n, ",")
        }
        "it" -> {
            if (n >= 1_000_000_000) unDecimal(n / 1e9, true) + " mld $" else if (n >= 1_000_000) "${kotlin.math.round(n / 1e6).toLong()} mln $" else miles(n, ".") + " $"
        }
        "de" -> {
            // Uses the same thresholds as English but with a decimal comma, e.g. 18_300_000_000
            // gives "18,3 Mrd. $".
            if (n >= 1_000_000_000) unDecimal(n / 1e9, true) + " Mrd. $" else if (n >= 1_000_000) "${kotlin.math.round(n / 1e6).toLong()} Mio. $" else miles(n, ".") + " $"
        }
        "fr" -> {
            if (n >= 1_000_000_000) unDecimal(n / 1e9, true) + " Md$" else if (n >= 1_000_000) "${kotlin.math.round(n / 1e6).toLong()} M$" else miles(n, "\u202f") + " $"
        }
        "pt" -> {
            // Portuguese puts the currency before the number, e.g. 5_000_000 gives "US$ 5 mi".
            if (n >= 1_000_000_000) "US$ " + unDecimal(n / 1e9, true) + " bi" else if (n >= 1_000_000) "US$ ${kotlin.math.round(n / 1e6).toLong()} mi" else "US$ " + miles(n, ".")
        }
        "ja" -> {
            if (n >= 1_000_000_000) {
                // From one billion up, the amount is counted in units of 100 million (oku), e.g.
                // 1_500_000_000 gives "15億ドル".
                unDecimal(n / 1e8, false) + "億ドル"
            } else if (n >= 100_000_000L) {
                var oku = n / 100_000_000L
                // Whole oku plus the remainder rounded to millions, times 100 to count in units of
                // ten thousand, e.g. 123_456_789 gives oku 1 and man 2300, so "1億2300万ドル".
                var man = kotlin.math.round((n - oku * 100_000_000L) / 1_000_000.0).toLong() * 100L
                // A remainder of 99.5 million or more rounds up to 10000 man and is carried, e.g.
                // 199_600_000 becomes "2億ドル".
                if (man >= 10_000L) {
                    oku += 1
                    man = 0L
                }
                if (man == 0L) "${oku}億ドル" else "${oku}億${man}万ドル"
            } else if (n >= 10_000L) {
                // Rounds to whole units of ten thousand, e.g. 56_789 gives "6万ドル".
                val man = kotlin.math.round(n / 10_000.0).toLong()
                // Si el redondeo llega a 10.000 (p. ej. 99,996M), no escribir "10.000万"; subir a 1億.
                if (man >= 10_000L) "1億ドル" else "${man}万ドル"
            } else {
                // Amounts under ten thousand keep comma grouping, e.g. "9,999ドル".
                miles(n, ",") + "ドル"
            }
        }
        "hi" -> {
            // Uses thresholds of 1e9, 1e7 and 1e5, e.g. 25_000_000 gives "2.5 करोड़ डॉलर". Amounts
            // below one lakh use Western comma grouping, not gruposIndios.
            if (n >= 1_000_000_000) dineroCifra(n / 1e9) + " अरब डॉलर" else if (n >= 10_000_000) dineroCifra(n / 1e7) + " करोड़ डॉलर" else if (n >= 100_000) dineroCifra(n / 100_000.0) + " लाख डॉलर" else miles(n, ",") + " डॉलर"
        }
        else -> { // es
            if (n >= 1_000_000_000) {
                // Formats with one decimal and a Spanish comma, then drops ",0 ", so 2_000_000_000
                // gives "2 mil M$" while 1_500_000_000 keeps "1,5 mil M$".
                String
                    .format(Locale("es", "ES"), "%.1f mil M$", n / 1e9)
                    .replace(",0 ", " ")
            } else if (n >= 1_000_000) "${kotlin.math.round(n / 1e6).toLong()} M$" else String.format(Locale("es", "ES"), "%,d $", n)
        }
    }

/**
 * Below 100 one decimal is kept, otherwise the value is rounded, e.g. 250.4 gives "250".
 */
private fun dineroCifra(v: Double): String = if (v < 100) unDecimal(v, false) else kotlin.math.round(v).toLong().toString()

private fun unDecimal(
    v: Double,
    comma: Boolean,
): String {
    // The root locale guarantees a dot decimal, so removeSuffix(".0") and the later comma swap
    // both match, e.g. 3.04 gives "3".
    val s = String.format(java.util.Locale.ROOT, "%.1f", v).removeSuffix(".0")
    return if (comma) s.replace('.', ',') else s
}

/** Fecha localizada con mes en LETRAS (es "6 de junio de 2026" · en "June 6, 2026" · fr "6 juin 2026" · de "6. Juni 2026"). */
fun fechaLarga(
    iso: String,
    lang: String = idiomaCorto(),
): String? {
    // Expects "year-month-day" and returns null unless there are three numeric parts with month
    // 1..12 and day 1..31.
    val p = iso.trim().split('-')
    if (p.size != 3) return null
    val y = p[0].toIntOrNull() ?: return null
    val m = p[1].toIntOrNull()?.takeIf { it in 1..12 } ?: return null
    val d = p[2].toIntOrNull()?.takeIf { it in 1..31 } ?: return null
    // Japanese needs no month names, so it returns before the MESES lookup.
    if (lang == "ja") return "${y}年${m}月${d}日"
    // An unknown language reads the Spanish list. The m - 1 index stays in range because m was
    // checked to be 1..12.
    val mes = (MESES[lang] ?: MESES.getValue("es"))[m - 1]
    return when (lang) {
        "en" -> "$mes $d, $y"
        "fr" -> "${if (d == 1) "1er" else "$d"} $mes $y"
        "de" -> "$d. $mes $y"
        "hi", "it" -> "$d $mes $y"
        else -> "$d de $mes de $y"
    }
}

/**
 * Each list holds twelve names in calendar order, keyed by the short codes fechaLarga receives.
 */
private val MESES: Map<String, List<String>> =
    mapOf(
        "es" to
            listOf(
                "enero",
                "febrero",
                "marzo",
                "abril",
                "mayo",
                "junio",
                "julio",
                "agosto",
                "septiembre",
                "octubre",
                "noviembre",
                "diciembre",
            ),
        "en" to
            listOf(
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December",
            ),
        "fr" to
            listOf(
                "janvier",
                "février",
                "mars",
                "avril",
                "mai",
                "juin",
                "juillet",
                "août",
                "septembre",
                "octobre",
                "novembre",
                "décembre",
            ),
        "pt" to
            listOf(
                "janeiro",
                "fevereiro",
                "março",
                "abril",
                "maio",
                "junho",
                "julho",
                "agosto",
                "setembro",
                "outubro",
                "novembro",
                "dezembro",
            ),
        "de" to
            listOf(
                "Januar",
                "Februar",
                "März",
                "April",
                "Mai",
                "Juni",
                "Juli",
                "August",
                "September",
                "Oktober",
                "November",
                "Dezember",
            ),
        "it" to
            listOf(
                "gennaio",
                "febbraio",
                "marzo",
                "aprile",
                "maggio",
                "giugno",
                "luglio",
                "agosto",
                "settembre",
                "ottobre",
                "novembre",
                "dicembre",
            ),
        "hi" to
            listOf(
                "जनवरी",
                "फ़रवरी",
                "मार्च",
                "अप्रैल",
                "मई",
                "जून",
                "जुलाई",
                "अगस्त",
                "सितंबर",
                "अक्तूबर",
                "नवंबर",
                "दिसंबर",
            ),
    )

/** Patrón de fecha de un día, completo o abreviado, según el idioma. */
fun patronDia(
    lang: String,
    completo: Boolean,
): String =
    when (lang) {
        "en" -> if (completo) "EEEE, MMMM d" else "EEE d"

        "de" -> if (completo) "EEEE, d. MMMM" else "EEE d."

        "ja" -> if (completo) "M'月'd'日' EEEE" else "d'日'(EEE)"

        "hi" -> if (completo) "EEEE, d MMMM" else "EEE d"

        "es", "pt", "ca", "gl" -> if (completo) "EEEE, d 'de' MMMM" else "EEE d"

        // Resto sin tabla propia (fr, it…): orden día-mes.
        else -> if (completo) "EEEE d MMMM" else "EEE d"
    }

/** Patrón de día con mes abreviado; propio solo en japonés. */
fun patronDiaGuia(lang: String): String =
    if (lang ==
        "ja"
    ) {
        "M'月'd'日'(EEE)"
    } else {
        "EEE d MMM"
    }

/** Patrón de día y mes para rangos de fechas; en inglés con el mes primero. */
fun patronRango(lang: String): String =
    when (lang) {
        "en" -> "MMM d"
        "ja" -> "M'月'd'日'"
        else -> "d MMM"
    }
