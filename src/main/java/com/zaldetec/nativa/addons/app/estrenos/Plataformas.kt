package com.zaldetec.nativa.addons.app.estrenos

import java.text.Normalizer

/**
 * Plataformas de streaming: nombre bonito (el del catálogo o, si no, el nombre
 * en bruto) + clase de acceso (gratis, tienda o suscripción).
 */
object Plataformas {

    /** Clave interna → nombre bonito. */
    private val NOMBRES = mapOf(
        "netflix" to "Netflix",
        "primevideo" to "Prime Video",
        "amazonvideo" to "Amazon Video",
        "disney+" to "Disney+",
        "max" to "Max",
        "appletv+" to "Apple TV+",
        "appletv" to "Apple TV",
        "movistar+" to "Movistar Plus+",
        "filmin" to "Filmin",
        "skyshowtime" to "SkyShowtime",
        "rakutentv" to "Rakuten TV",
        "paramount+" to "Paramount+",
        "atresplayer" to "Atresplayer",
        "rtveplay" to "RTVE Play",
        "googleplaymovies" to "Google Play",
        "youtube" to "YouTube",
        "mubi" to "MUBI",
        "peacock" to "Peacock",
        "hulu" to "Hulu",
        "crunchyroll" to "Crunchyroll",
        "pluto" to "Pluto TV",
        "tubi" to "Tubi",
        "dazn" to "DAZN",
        "flixole" to "FlixOlé",
        "3catplay" to "3Cat",
        "mitele" to "Mitele",
        "discovery+" to "discovery+",
        "starz" to "Starz",
        "mgm+" to "MGM+",
        "canal+" to "Canal+",
        "now" to "NOW",
        "itvx" to "ITVX",
        "bbciplayer" to "BBC iPlayer",
        "viaplay" to "Viaplay",
        "globoplay" to "Globoplay",
        "vix" to "ViX",
        "claro" to "Claro video",
        "rtlplus" to "RTL+",
        "joyn" to "Joyn",
        "raiplay" to "RaiPlay",
    )

    /** Clases de acceso. */
    private val GRATIS = setOf(
        "youtube", "pluto", "tubi", "rtveplay", "3catplay", "mitele",
        "atresplayer", "raiplay", "freevee", "rokuchannel", "itvx",
        "bbciplayer", "joyn", "vix",
    )
    private val TIENDAS = setOf("appletv", "amazonvideo", "googleplaymovies", "rakutentv")

    /** Nombre bonito: el del catálogo si existe, si no el nombre en bruto. */
    fun nombre(clave: String, provider: String? = null): String =
        NOMBRES[clave] ?: provider ?: clave

    /**
     * Clase de acceso: `gratis` | `digital` (tienda, se compra) | `suscripcion`
     * (de pago).
     */
    fun claseDe(clave: String): String = when {
        // GRATIS is checked before TIENDAS, so a key placed in both sets would count as "gratis".
        clave in GRATIS -> "gratis"
        clave in TIENDAS -> "digital"
        else -> "suscripcion"
    }

    /**
     * Clave canónica de una plataforma: normaliza las variantes de nombre
     * ("Amazon Prime Video" vs "Prime Video", "Movistar Plus" vs "Movistar Plus+",
     * "HBO Max" vs "Max", etc.) para que se fusionen en UNA sola.
     */
    fun clave(crudo: String): String {
        // Lowercase and NFD first so accents become separate marks that the next step strips, e.g.
        // "FlixOlé" → "flixole".
        var t = Normalizer.normalize(crudo.lowercase(), Normalizer.Form.NFD)
        // " plus" must become "+" before spaces are removed, e.g. "Movistar Plus+" → "movistar++"
        // → "movistar+".
        t = t.replace("\\p{M}+".toRegex(), "")        // acentos
            .replace(" plus", "+").replace("plus+", "+")
            .replace("[^a-z0-9+]".toRegex(), "")      // fuera espacios/puntuación
            .replace("++", "+")
        // Order matters: "amazonprime" is tested before "amazonvideo", and exact "appletv+" before
        // the "appletv" prefix. Otherwise "Apple TV+" would fall into the store key.
        return when {
            t.startsWith("amazonprime") || t == "prime" || t.startsWith("primevideo") -> "primevideo"
            t.startsWith("amazonvideo") -> "amazonvideo"
            t.startsWith("netflix") -> "netflix"
            t.startsWith("disney+") || t == "disney" -> "disney+"
            t == "hbomax" || t == "hbo" || t == "max" ||
                t.startsWith("hbomax") -> "max"
            t == "appletv+" || t == "appletvplus" -> "appletv+"
            t.startsWith("appletv") || t == "itunes" -> "appletv"
            t.startsWith("movistar") -> "movistar+"
            t.startsWith("skyshowtime") -> "skyshowtime"
            t.startsWith("rakuten") -> "rakutentv"
            t.startsWith("paramount") -> "paramount+"
            t.startsWith("googleplay") -> "googleplaymovies"
            t.startsWith("youtube") -> "youtube"
            t.startsWith("plutotv") || t == "pluto" -> "pluto"
            t.startsWith("crunchyroll") -> "crunchyroll"
            t.startsWith("filmin") -> "filmin"
            t.startsWith("mubi") -> "mubi"
            t.startsWith("rtve") -> "rtveplay"
            t.startsWith("atresplayer") -> "atresplayer"
            t.startsWith("3cat") || t.startsWith("tv3") -> "3catplay"
            t.startsWith("discovery+") -> "discovery+"
            else -> t
        }
    }

    /** True si la clave corresponde a una plataforma conocida de nuestro catálogo. */
    fun conocida(clave: String): Boolean = clave in NOMBRES

    /**
     * Deduce las plataformas mencionadas en un texto libre
     * (p. ej. "New to Disney+ and Hulu"). Devuelve clave canónica → nombre
     * bonito, solo con plataformas conocidas.
     */
    fun deNota(texto: String?): Map<String, String> {
        // Null or blank text gives an empty map.
        if (texto.isNullOrBlank()) return emptyMap()
        // Insertion order keeps platforms in order of first mention, and putIfAbsent keeps only
        // the first.
        val resultado = linkedMapOf<String, String>()
        // Trozos entre separadores habituales ("y", "and", "e", comas, barras).
        val trozos = texto.split(
            Regex("[,/&;+|]| y | and | e | et | und ",
                RegexOption.IGNORE_CASE),
        )
        for (trozo in trozos) {
            val t = trozo.trim()
            if (t.isEmpty()) continue
            // "+" is also a separator, so "Disney+" arrives here as "Disney". Only a piece that
            // normalizes as a whole to a known key is kept.
            val k = clave(t)
            // k is already in NOMBRES, so the catalogue name is always the one used.
            if (k in NOMBRES) resultado.putIfAbsent(k, nombre(k, t.trim()))
        }
        return resultado
    }

    /** True si la plataforma es gratuita. */
    fun esGratis(clave: String): Boolean = clave in GRATIS
}
