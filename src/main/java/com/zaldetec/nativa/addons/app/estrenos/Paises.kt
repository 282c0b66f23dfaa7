package com.zaldetec.nativa.addons.app.estrenos

import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.datos.Idiomas
import java.text.Normalizer
import java.util.Locale

/** Países del selector de estrenos con su código de Play Max. */
object Paises {

    /** Código ISO → código de país de Play Max. */
    fun dePlayMax(codigo: String): Int = when (codigo) {
        "ES" -> 2
        "MX" -> 31
        "AR" -> 8
        "CL" -> 30
        "US" -> 1
        "GB" -> 3
        "PT" -> 52
        "FR" -> 7
        "IT" -> 9
        "DE" -> 17
        "JP" -> 13
        "CN" -> 14
        "IN" -> 33
        "RU" -> 49
        else -> 132 // valor por defecto para países sin código propio
    }

    /** País del aparato (el de la región; si no hubiera, el del idioma de TMDb; si no, "US"). */
    fun delAparato(): String =
        Locale.getDefault().country.uppercase(Locale.ROOT).takeIf { it.length == 2 }
            ?: Tmdb.idioma.substringAfter('-', "").uppercase(Locale.ROOT).takeIf { it.length == 2 }
            ?: "US"

    /** Nombre del país en el idioma de la app. */
    fun nombre(codigo: String): String {
        // Only the language part is kept, so country names come out the same whatever region the
        // app language carries.
        val c = Locale(Idiomas.app().substringBefore('-')) // "es-ES" → "es"
        // A locale with only a country set, so getDisplayCountry gives that country's name in
        // language c.
        val n = Locale("", codigo).getDisplayCountry(c)
        // Falls back to the ISO code when no name comes back, so the selector never shows a blank
        // entry.
        return n.ifEmpty { codigo }
    }

    /** Todos los códigos ISO de país, ordenados por nombre mostrado. */
    fun todos(): List<String> = Locale.getISOCountries()
        .toList()
        .sortedBy { Normalizer.normalize(nombre(it), Normalizer.Form.NFD).lowercase() }
}
