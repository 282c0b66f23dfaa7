package com.zaldetec.nativa.tv

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Cruce por nombre de canal. La normalización hace, en este orden:
 *  1. toLowerCase() + normalize(NFD) + quitar marcas combinantes  -> "quitar acentos"
 *  2. quitar el prefijo de pais [XX] / |XX| / XX:
 *  3. quitar [...] y (...)  (reemplazar por espacio)
 *  4. etiquetas calidad/codec -> " "
 *  5. & -> "y", + -> "mas"
 *  6. quitar todo lo que no sea letra o dígito
 */
object Cruce {

    private val SOBRA =
        Regex("\\b(hd|fhd|uhd|sd|4k|8k|hevc|h265|h264|1080p|720p|576p|480p|50fps|60fps|hq|lq|backup|vip)\\b")
    private val PAIS = Regex("^\\s*(\\[[a-z]{2,3}\\]|\\|[a-z]{2,3}\\||[a-z]{2,3}\\s*[:|]\\s*)")
    private val ENTRE = Regex("[\\[(][^\\])]*[\\])]")
    private val MARCAS = Regex("\\p{M}+")

    /** Caché de nombres ya normalizados. */
    private val hechos = ConcurrentHashMap<String, String>()

    /**
     * Busca primero [nombre] tal cual y en minúsculas en [urlEs]; si no, el nombre normalizado de cada
     * entrada de [listas] en [urlEsPorId]. Devuelve null si nada casa.
     */
    fun buscar(
        nombre: String,
        listas: List<String>,
        urlEs: Map<String, String>,
        urlEsPorId: Map<String, String>,
    ): String? {
        if (nombre.isNotEmpty()) urlEs[nombre]?.let { return it }
        val l = nombre.lowercase()
        if (l.isNotEmpty()) urlEs[l]?.let { return it }
        for (c in listas) {
            val clave = normal(c)
            if (clave.isNotEmpty()) urlEsPorId[clave]?.let { return it }
        }
        return null
    }

    /** Normaliza un nombre de canal para el cruce; guarda en caché los de hasta 200 caracteres. */
    fun normal(t: String): String {
        hechos[t]?.let { return it }
        // Example: "[ES] Canal Sur HD (backup)" becomes "canalsur".
        val res = t.lowercase()
        // NFD splits an accented letter into base letter plus combining mark, so dropping the
        // marks turns "é" into "e".
        var s = Normalizer.normalize(res, Normalizer.Form.NFD).replace(MARCAS, "")
        s = s.replace(PAIS, "")
        // A space, not an empty string, keeps the word boundaries SOBRA needs: "tele(x)hd" becomes
        // "tele hd", where "hd" still matches.
        s = s.replace(ENTRE, " ")
        s = s.replace(SOBRA, " ")
        s = s.replace("&", "y").replace("+", "mas")
        val sb = StringBuilder()
        for (ch in s) if (ch.isLetterOrDigit()) sb.append(ch)
        val r = sb.toString()
        // Only inputs up to 200 characters are cached; past 30000 entries the whole cache is
        // emptied at once.
        if (t.length <= 200) { if (hechos.size > 30000) hechos.clear(); hechos[t] = r }
        return r
    }
}
