package com.zaldetec.nativa.datos

import com.zaldetec.nativa.addons.Enlaces
import java.util.Locale

/**
 * Los idiomas, en un sitio solo:
 *
 *  - El de la app: la interfaz entera. Sale del ajuste y, si no hay uno
 *    válido, del aparato.
 *
 *  - El de las fichas: cómo salen los títulos y las sinopsis. Sigue al de la
 *    app si no se le ha dado uno propio.
 *
 *  - El de los carteles: el rótulo que llevan los carteles. "" es «como las
 *    fichas» y "null» es «sin texto».
 *
 * Cada etiqueta lleva un carácter invisible al final para que se muestre tal
 * cual, cada una en su lengua.
 */
object Idiomas {
    /** El carácter invisible que cierra cada etiqueta. */
    const val TAL_CUAL = "\u200b"

    /** La interfaz. */
    val APP: List<Pair<String, String>> =
        listOf(
            "es-ES" to ("Español" + TAL_CUAL),
            "es-MX" to ("Español (Latinoamérica)" + TAL_CUAL),
            "en-US" to ("English" + TAL_CUAL),
            "fr-FR" to ("Français" + TAL_CUAL),
            "de-DE" to ("Deutsch" + TAL_CUAL),
            "it-IT" to ("Italiano" + TAL_CUAL),
            "pt-PT" to ("Português" + TAL_CUAL),
            "pt-BR" to ("Português (Brasil)" + TAL_CUAL),
            "hi-IN" to ("हिन्दी" + TAL_CUAL),
            "ja-JP" to ("日本語" + TAL_CUAL),
        )

    /** Las fichas: las de la app y el catalán. */
    val FICHAS: List<Pair<String, String>> = APP + ("ca-ES" to ("Català" + TAL_CUAL))

    /**
     * Los carteles. "" es "se ven como las fichas" y "null" es "sin texto";
     * los demás se piden aparte.
     */
    val CARTELES: List<Pair<String, String>> =
        listOf(
            "" to "Como las fichas",
            "null" to "Sin texto",
            "es" to ("Español" + TAL_CUAL),
            "en" to ("English" + TAL_CUAL),
            "fr" to ("Français" + TAL_CUAL),
            "de" to ("Deutsch" + TAL_CUAL),
            "it" to ("Italiano" + TAL_CUAL),
            "pt" to ("Português" + TAL_CUAL),
            "hi" to ("हिन्दी" + TAL_CUAL),
            "ja" to ("日本語" + TAL_CUAL),
            "ko" to ("한국어" + TAL_CUAL),
        )

    /**
     * Los ajustes guardados antes traían códigos cortos; aquí se pasan a los
     * códigos BCP 47 de la lista nueva.
     */
    private val DE_ANTES = mapOf(
        "es" to "es-ES",
        "es-419" to "es-MX",
        "en" to "en-US",
        "fr" to "fr-FR",
        "de" to "de-DE",
        "it" to "it-IT",
        "pt" to "pt-PT",
        "ca" to "ca-ES",
        "hi" to "hi-IN",
        "ja" to "ja-JP",
    )

    /** Un código de los de ahora (o de los de antes), o nulo si nada lo trae. */
    private fun valido(guardado: String): String? =
        (DE_ANTES[guardado] ?: guardado).takeIf { código -> APP.any { it.first == código } }

    /**
     * Los ajustes de antes, arreglados una vez al arrancar: si no, cada idioma
     * saltaría a los suyos en silencio.
     */
    fun alDia() {
        for (clave in listOf("idioma_app", "idioma_fichas")) {
            // Only stored old codes are rewritten. New codes and unknown values are left as they
            // are.
            val de = DE_ANTES[Ajustes.texto(clave, "")] ?: continue
            Ajustes.poner(clave, de)
        }
        // The old "sin" becomes the "null" that CARTELES uses for no text.
        if (Ajustes.texto("idioma_carteles", "") == "sin") {
            Ajustes.poner("idioma_carteles", "null")
        }
    }

    /**
     * El de la app, ya con su código de Android. El ajuste manda; el aparato
     * queda de respaldo.
     */
    fun app(): String = valido(Ajustes.texto("idioma_app", "")) ?: appDelAparato()

    /**
     * El idioma más parecido que sí tiene la app para un código cualquiera:
     * un aparato en catalán, en gallego o en euskera se lee en castellano.
     */
    fun appDe(codigo: String): String {
        val iguales = APP.map { it.first }
        // An exact match is checked first, so "es-ES" stays itself instead of becoming "es-MX"
        // below.
        if (codigo in iguales) return codigo
        val lengua = codigo.substringBefore('-').lowercase()
        // Examples: "es-AR" gives "es-MX", "gl-ES" gives "es-ES", "pt-AO" gives the first
        // Portuguese entry "pt-PT", and "zh-CN" falls through to "en-US".
        if (lengua == "es") return "es-MX"
        if (lengua in setOf("ca", "gl", "eu")) return "es-ES"
        return iguales.firstOrNull { it.substringBefore('-') == lengua } ?: "en-US"
    }

    /** El del aparato traducido a la lista nueva. */
    fun appDelAparato(): String = appDe(codigoDelAparato())

    /** Los carteles: el ajuste si está en la lista; si no, "" (como las fichas). */
    fun carteles(): String {
        val puesto = Ajustes.texto("idioma_carteles", "")
        // "sin" is read as "null" here too, so an unmigrated setting still means no text. Any
        // value not in CARTELES becomes "".
        return (if (puesto == "sin") "null" else puesto)
            .takeIf { código -> CARTELES.any { it.first == código } }
            .orEmpty()
    }

    /** Cómo lo cuenta Android, código entero ("es-ES"). */
    fun codigoDelAparato(): String = Locale.getDefault().toLanguageTag()

    /**
     * El nombre del idioma del aparato para los enlaces, o nulo si no se sabe
     * o no hay nombre mejor que el propio código.
     */
    fun delAparatoParaEnlaces(): String? {
        // "und" is the tag Java gives for an undetermined locale, so it counts as unknown, as does
        // an empty code.
        val lengua =
            codigoDelAparato().substringBefore('-').lowercase().takeIf { it.isNotEmpty() && it != "und" }
                ?: return null
        // A name equal to the code in capitals, such as "FR" for "fr", counts as no better name.
        return Enlaces.nombreIdioma(lengua)
            .takeIf { it.isNotEmpty() && it != lengua.uppercase() }
    }

    /** El nombre, en su lengua, del idioma de la app que toca al aparato; "English" si no hay. */
    fun nombreDelDelAparato(): String =
        APP.firstOrNull { it.first == appDelAparato() }?.second ?: "English"

    /** Las fichas: el ajuste y, si no, el de la interfaz. */
    fun tmdb(): String {
        val puesto = Ajustes.texto("idioma_fichas", "")
        // Old short codes are also translated on read, so "ca" gives "ca-ES". A missing or
        // unlisted value follows app().
        return (DE_ANTES[puesto] ?: puesto)
            .takeIf { código -> FICHAS.any { it.first == código } }
            ?: app()
    }
}
