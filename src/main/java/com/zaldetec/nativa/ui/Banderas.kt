package com.zaldetec.nativa.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.em

import com.zaldetec.nativa.R

/**
 * Banderas en vez de nombres para los idiomas. Convierte una lista de
 * idiomas ("Español · Inglés") en texto con una imagen de bandera en
 * línea por cada idioma que reconoce.
 */
object Banderas {

    /** Bandera para cada nombre de idioma; [de] consulta esta tabla. */
    private val DE = mapOf(
        "Español" to R.drawable.bandera_es,
        "Castellano" to R.drawable.bandera_es,
        "Latino" to R.drawable.bandera_mx,
        "Inglés" to R.drawable.bandera_gb,
        "Francés" to R.drawable.bandera_fr,
        "Italiano" to R.drawable.bandera_it,
        "Alemán" to R.drawable.bandera_de,
        "Portugués" to R.drawable.bandera_pt,
        "Catalán" to R.drawable.bandera_cat,
        "Euskera" to R.drawable.bandera_eus,
        "Vasco" to R.drawable.bandera_eus,
        "Gallego" to R.drawable.bandera_gal,
        "Japonés" to R.drawable.bandera_jp,
        "Coreano" to R.drawable.bandera_kr,
        "Chino" to R.drawable.bandera_cn,
        "Ruso" to R.drawable.bandera_ru,
        "Neerlandés" to R.drawable.bandera_nl,
        "Holandés" to R.drawable.bandera_nl,
        "Polaco" to R.drawable.bandera_pl,
        "Turco" to R.drawable.bandera_tr,
        "Hindi" to R.drawable.bandera_in,
        "Sueco" to R.drawable.bandera_se,
        "Noruego" to R.drawable.bandera_no,
        "Danés" to R.drawable.bandera_dk,
        "Finés" to R.drawable.bandera_fi,
        "Finlandés" to R.drawable.bandera_fi,
        "Checo" to R.drawable.bandera_cz,
        "Griego" to R.drawable.bandera_gr,
        "Hebreo" to R.drawable.bandera_il,
        "Húngaro" to R.drawable.bandera_hu,
        "Rumano" to R.drawable.bandera_ro,
        "Tailandés" to R.drawable.bandera_th,
        "Ucraniano" to R.drawable.bandera_ua,
        "Vietnamita" to R.drawable.bandera_vn,
        "Indonesio" to R.drawable.bandera_id,
    )

    /** Separadores entre idiomas: un punto medio o una coma seguida de espacio. */
    private val SEPARA = Regex("""\s*·\s*|,\s+""")

    /**
     * Añade un trozo: con su bandera en línea si empieza por un idioma
     * reconocido, si no como texto (traducido si [z]).
     */
    private fun addSegment(builder: AnnotatedString.Builder, z: Boolean,
                           map: MutableMap<String, InlineTextContent>, s: String) {
        // Returns either the whole trimmed segment, when it is a language by itself, or a table
        // key followed by a space. It returns null when the segment starts with no language.
        val idioma = delPrincipio(s)
        if (idioma == null) {
            // An unrecognised segment keeps its text. It is passed through Traducir only when z is
            // set.
            builder.append(if (z) Traducir.t(s) else s); return
        }
        // This never throws, because delPrincipio only returns names that are already keys of DE.
        val rid = DE.getValue(idioma)
        // The key comes from the drawable, so "Español" and "Castellano" share one inline entry.
        // The first name seen becomes that image's description.
        val key = "bandera:" + rid
        builder.appendInlineContent(key, idioma)
        if (!map.containsKey(key)) {
            // The flag box is 1.35em wide and 0.90em high, centred on the text line.
            val ph = Placeholder(1.35.em, 0.90.em, PlaceholderVerticalAlign.TextCenter)
            map[key] = InlineTextContent(ph) {
                Image(painterResource(rid), idioma, Modifier.fillMaxSize())
            }
        }
        // El resto (sin el idioma del principio), tras un espacio duro.
        val resto = s.trim().removePrefix(idioma).trim()
        // The non-breaking space keeps the flag and its trailing words on the same line.
        if (resto.isNotEmpty()) builder.append("\u00a0" + (if (z) Traducir.t(resto) else resto))
    }

    /** El trozo entero si es un idioma, o el idioma por el que empieza
     *  seguido de un espacio; null si no hay ninguno. */
    private fun delPrincipio(s: String): String? {
        val t = s.trim()
        // A segment that is exactly a language wins before any prefix search.
        de(t)?.let { return t }
        // A trailing space is required, so "Inglésx" does not count. Keys are tried in table order
        // and the first match wins.
        for (idioma in DE.keys) if (t.startsWith("$idioma ")) return idioma
        return null
    }

    /**
     * Texto con la imagen de bandera de cada idioma que reconoce, y lo
     * demás como texto. Null si la cadena no lleva ningún idioma
     * reconocible.
     */
    fun conBanderas(s: String, z: Boolean):
            Pair<AnnotatedString, Map<String, InlineTextContent>>? {
        val trozos = s.split(SEPARA)
        // Returns null when no segment starts with a recognised language.
        if (trozos.isEmpty() || trozos.none { delPrincipio(it) != null }) return null
        val map = mutableMapOf<String, InlineTextContent>()
        val builder = AnnotatedString.Builder()
        var ultimo = 0
        // Walks the separator matches instead of using trozos, so each separator is kept exactly
        // as written, surrounding spaces included. For example, "Español · Inglés" becomes a flag,
        // " · ", then a flag.
        for (m in SEPARA.findAll(s)) {
            addSegment(builder, z, map, s.substring(ultimo, m.range.first))
            builder.append(m.value)
            ultimo = m.range.last + 1
        }
        // This is the tail after the last separator, or the whole string when there is none.
        addSegment(builder, z, map, s.substring(ultimo))
        return builder.toAnnotatedString() to map
    }

    /** Bandera de un idioma concreto, o null si no se reconoce. */
    fun de(idioma: String): Int? = DE[idioma.trim()]
}
