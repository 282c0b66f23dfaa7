package com.zaldetec.nativa.reproductor

import com.zaldetec.nativa.addons.Enlaces
import java.util.Locale

/**
 * Una pista de audio o subtítulos, como se le enseña al usuario: idioma, códec,
 * canales y si el dispositivo la acepta.
 */
data class Pista(
    val tipo: String,        // "audio" | "subtitulos"
    val grupo: Int,          // grupo de pistas
    val indice: Int,         // índice dentro del grupo
    val idioma: String,      // BCP-47: "es-419", "en", "eng", "und", ""
    val nombre: String,      // el label que dio el proveedor
    val formato: String,     // MIME: audio/eac3-joc, application/pgs, ...
    val canales: Int,        // canales de audio
    val forzadaMarca: Boolean,
    val porDefecto: Boolean,
    val sePuede: Boolean,    // el dispositivo puede reproducir este formato
    val elegida: Boolean,
) {
    /**
     * Only the part before '-' is compared, so "es-419" and "es-ES" both count, and so does the
     * three-letter "spa". The codes are compared as they come, with no lowercasing.
     */
    val espanol: Boolean get() = idioma.substringBefore('-') in setOf("es", "spa")

    /** Forzada por marca o porque el nombre lo dice ("forzados", "forced"). */
    val forzada: Boolean
        get() = forzadaMarca || "forz" in nombre.lowercase() || "forced" in nombre.lowercase()

    /** Latino (es-419/es-MX/…) vs España: por BCP-47 o por el nombre que da el proveedor. */
    val latino: Boolean
        get() = idioma in setOf("es-419", "es-mx", "es-us", "es-ar", "es-co") ||
            "latin" in nombre.lowercase()

    /** El idioma por su nombre en español: "Español", "Inglés", "Latino",… "" si no se sabe. */
    val nombreIdioma: String
        get() = when {
            // Spanish never goes through IDIOMAS and is only split into Latino or Español, so the
            // word "Español" alone means the Spain variant.
            espanol -> if (latino) "Latino" else "Español"
            else -> IDIOMAS[idioma] ?: IDIOMAS[idioma.substringBefore('-')]
                ?: if (idioma.isEmpty() || idioma == "und")
                    // Sin idioma declarado: se intenta deducir del nombre de la pista.
                    Enlaces.idiomaDelNombre(nombre)
                        ?.let { IDIOMAS[it] } ?: ""
                else ""
        }

    /**
     * Lo que se pinta en la barra: "Japonés · JA · Dolby Digital · 5.1".
     *
     * Idioma, nombre del proveedor y, en audio, formato y canales, separados
     * por " · ".
     */
    val rotulo: String
        get() {
            // Order is idioma, provider name, format, channels, "Forzados", then the warning.
            val partes = mutableListOf<String>()
            val nomIdioma = nombreIdioma
            // Si el nombre ya empieza por el idioma, no se repite.
            if (nomIdioma.isEmpty() || !nombre.startsWith("$nomIdioma · ", ignoreCase = true)) {
                // With no known name, the raw code is shown (for example "ar-EG" if IDIOMAS lacked
                // "ar"), but "und" and "" are left out.
                if (nomIdioma.isNotEmpty()) {
                    partes.add(nomIdioma)
                } else if (idioma.isNotEmpty() && idioma != "und") {
                    partes.add(idioma)
                }
            }
            // Si el nombre ES el idioma con otra capitalización lo dejamos fuera.
            val nombreUtil = nombre.isNotEmpty() &&
                !nombre.equals(nomIdioma, ignoreCase = true)
            // An empty name adds nothing, and so does a name equal to the language, such as
            // "inglés" next to "Inglés".
            if (nombreUtil) partes.add(nombre)
            if (tipo == "audio") {
                FORMATOS[formato]?.let { partes.add(it) }
                // 0 channels means the count is unknown, so nothing is added.
                if (canales > 0) partes.add(
                    when (canales) { 2 -> "Estéreo"; 6 -> "5.1"; 8 -> "7.1"; else -> "$canales canales" },
                )
            }
            // A name with "forz" already says it. A name that only says "forced" still gets
            // "Forzados".
            if (tipo == "subtitulos" && forzada && "forz" !in nombre.lowercase()) {
                partes.add("Forzados")
            }
            if (!sePuede) partes.add("no se puede en este dispositivo")
            // indice starts at 0, so index 0 shows as "Pista 1".
            return if (partes.isEmpty()) "Pista ${indice + 1}" else partes.joinToString(" · ")
        }

    companion object {
        /**
         * A MIME type missing from this map adds no format text to the label.
         */
        val FORMATOS = mapOf(
            "audio/ac3" to "Dolby Digital",
            "audio/eac3" to "Dolby Digital Plus",
            "audio/eac3-joc" to "Dolby Atmos",
            "audio/true-hd" to "TrueHD",
            "audio/vnd.dts" to "DTS",
            "audio/vnd.dts.hd" to "DTS-HD",
            "audio/mp4a-latm" to "AAC",
            "audio/opus" to "Opus",
            "audio/flac" to "FLAC",
            "audio/mpeg" to "MP3",
            "audio/raw" to "PCM",
            "application/pgs" to "PGS",
            "application/vobsub" to "VobSub",
            "application/x-subrip" to "SRT",
            "text/x-ssa" to "ASS",
            "text/vtt" to "WebVTT",
        )

        /**
         * Holds both two-letter and three-letter codes, including "fre" and "ger". Spanish is left
         * out because espanol handles it.
         */
        val IDIOMAS = mapOf(
            "en" to "Inglés", "eng" to "Inglés",
            "fr" to "Francés", "fra" to "Francés", "fre" to "Francés",
            "it" to "Italiano", "ita" to "Italiano",
            "de" to "Alemán", "deu" to "Alemán", "ger" to "Alemán",
            "pt" to "Portugués", "por" to "Portugués",
            "ca" to "Catalán", "cat" to "Catalán",
            "eu" to "Euskera", "eus" to "Euskera",
            "gl" to "Gallego", "glg" to "Gallego",
            "ja" to "Japonés", "jpn" to "Japonés",
            "ko" to "Coreano", "kor" to "Coreano",
            "zh" to "Chino", "zho" to "Chino",
            "ru" to "Ruso", "rus" to "Ruso",
            "nl" to "Neerlandés", "nld" to "Neerlandés",
            "pl" to "Polaco", "pol" to "Polaco",
            "tr" to "Turco", "tur" to "Turco",
            "ar" to "Árabe", "ara" to "Árabe",
            "hi" to "Hindi", "hin" to "Hindi",
            "sv" to "Sueco", "swe" to "Sueco",
            "nb" to "Noruego", "no" to "Noruego", "nor" to "Noruego",
            "da" to "Danés", "dan" to "Danés",
            "fi" to "Finés", "fin" to "Finés",
            "cs" to "Checo", "el" to "Griego", "he" to "Hebreo",
            "hu" to "Húngaro", "ro" to "Rumano", "th" to "Tailandés",
            "uk" to "Ucraniano", "vi" to "Vietnamita", "id" to "Indonesio",
        )
    }
}
