@file:JvmName("TraducirKt")

package com.zaldetec.nativa.ui

/**
 * "a, b y c" con el nexo del idioma dado.
 */
fun juntarConY(ids: List<String>, idioma: String): String {
    // An empty list gives ""; a single item is returned as is.
    if (ids.size < 2) return ids.joinToString("")
    // En japonés, sólo la coma.
    if (idioma == "ja") return ids.joinToString("、")
    val cj = when (idioma) {
        "en" -> "and"
        "fr" -> "et"
        "de" -> "und"
        "it", "pt" -> "e"
        "hi" -> "\u0914\u0930"
        else -> "y"
    }
    // Serial comma only in English with three or more items: "a, b, and c".
    val coma = if (idioma == "en" && ids.size > 2) "," else ""
    return ids.dropLast(1).joinToString(", ") + coma + " " + cj + " " + ids.last()
}
