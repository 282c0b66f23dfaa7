package com.zaldetec.nativa.addons

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reglas de Easynews: deciden qué archivos de una respuesta de búsqueda se convierten en
 * streams y cuáles se descartan. Son funciones puras (entrada → resultado, sin red ni Android).
 */
object ReglasEasynews {

    /** Máximo de streams que se devuelven por respuesta. */
    const val TOPE = 30

    /** Duración mínima en segundos; por debajo el archivo se descarta. */
    private const val MINIMO_S = 300

    /** Palabras que no cuentan para decidir si un archivo es de la obra buscada. */
    private val PALABRAS_VACIAS = setOf("", "", "", "", "", "", "", "", "", "", "")

    /** Años encontrados dentro del nombre del archivo. */
    private val ANIO = Regex("")

    /** Temporada y episodio: los grupos 1/2 o 3/4 según el estilo en que vengan;
     *  `esElCapitulo` elige el que sí se llenó. */
    private val CAPITULO = Regex("")

    /** Alias de idioma que se pasan al código interno. */
    private val IDIOMAS = mapOf(
        "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to ""
    )

    /** Códigos de idioma reconocidos por la app; cualquier otro se descarta. */
    private val CONOCIDOS = setOf("", "", "", "", "", "", "", "", "", "", "", "")

    /** Tamaño en bytes: `rawSize` o, si no viene, el texto del campo `4`. */
    private fun bytes(obj: JSONObject): Long {
        val crudo = obj.optLong("rawSize", 0)
        if (crudo > 0) return crudo
        val m = Regex("", RegexOption.IGNORE_CASE).find(obj.optString("4")) ?: return 0
        val cantidad = m.groupValues[1].toDoubleOrNull() ?: return 0
        return (cantidad * when (m.groupValues[2].uppercase()) {
            "" -> 1e9; "" -> 1e3; "" -> 1e6; else -> 1e12
        }).toLong()
    }

    /** `URLEncoder` codifica los espacios como `+`; en la ruta se pasan a `%20`. */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Etiqueta de resolución a partir de `fullres` (ancho x alto); no decide si el archivo entra. */
    private fun resolucion(v: String): String? {
        val (w, h) = v.lowercase().replace(" ", "").split('x', '×').let {
            (it.getOrNull(0)?.toIntOrNull() ?: return null) to (it.getOrNull(1)?.toIntOrNull() ?: 0) }
        return when {
            w >= 3200 || h >= 2000 -> ""; w >= 1800 || h >= 1000 -> ""
            w >= 1200 || h >= 700 -> ""; w > 0 -> ""
            else -> null
        }
    }

    /** Quita los acentos descomponiendo el texto en NFD. */
    private fun sinAcentos(s: String) =
        java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace(Regex(""), "")

    /**
     * Convierte la respuesta de búsqueda en la lista de streams, filtrando por obra y por
     * capítulo o año; lista vacía si no hay datos.
     */
    fun aStreams(obj: JSONObject, presencia: List<String>, anio: Int?, temporada: Int?, episodio: Int?): List<JSONObject> {
        val archivos = obj.optJSONArray("data") ?: return emptyList()
        val baseUrl = obj.optString("downURL").ifEmpty { "https://members.easynews.com/dl" }.trimEnd('/')
        val farm = obj.optString("dlFarm").ifEmpty { "auto" }
        // `dlPort` puede venir como número o como texto; se normaliza a texto
        val port = obj.opt("dlPort")?.toString()?.ifEmpty { "443" } ?: "443"

        val streams = ArrayList<JSONObject>()
        val vistos = HashSet<String>()

        for (i in 0 until archivos.length()) {
            val f = archivos.optJSONObject(i) ?: continue
            val hash = f.optString("0")
            val base = f.optString("10")
            if (hash.isEmpty() || base.isEmpty()) continue

            var ext = f.optString("11")
            if (ext.isNotEmpty() && !ext.startsWith(".")) ext = ".$ext"
            val nombre = base + ext
            if (f.optBoolean("passwd") || f.optBoolean("virus")) continue
            val tipo = f.optString("type")
            if (tipo.isNotEmpty() && !tipo.equals("VIDEO", true)) continue
            if (Regex("(?i)(?<![a-z])sample(?![a-z])").containsMatchIn(nombre)) continue
            val seg = segundos(f)
            if (seg != null && seg < MINIMO_S) continue
            if (!esDeLaObra(base, presencia)) continue
            if (temporada != null && episodio != null) {
                if (!esElCapitulo(base, temporada, episodio)) continue
            } else if (anio != null) {
                val anios = ANIO.findAll(base).map { it.value.toInt() }.toSet()
                if (anios.isNotEmpty() && anios.none { kotlin.math.abs(it - anio) <= 1 }) continue
            }
            if (!vistos.add(hash)) continue // una entrada por hash

            val bytes = bytes(f)
            // códigos normalizados, solo los conocidos y sin duplicados
            val idiomas = f.optJSONArray("alangs")?.let { a ->
                (0 until a.length()).map { a.optString(it).lowercase().trim() }
                    .map { IDIOMAS[it] ?: it }.filter { it in CONOCIDOS }.distinct()
            } ?: emptyList()
            val idArchivo = enc("$hash$ext")
            val nEnc = enc(nombre)

            val url = "$baseUrl/$farm/$port/$idArchivo/$nEnc"
            val res = resolucion(f.optString("fullres"))

            val dedicada = JSONObject().put("nombre", nombre)
            if (bytes > 0) dedicada.put("tamano", bytes)
            if (res != null) dedicada.put("resolucion", res)
            if (idiomas.isNotEmpty()) dedicada.put("idiomas", JSONArray(idiomas))
            streams.add(JSONObject()
                .put("name", "Easynews")
                .put("title", nombre)
                .put("url", url)
                .put("behaviorHints", JSONObject()
                    .put("filename", nombre)
                    .put("notWebReady", true)
                    .apply { if (bytes > 0) put("videoSize", bytes) })
                .put("dedicada", dedicada))
            if (streams.size >= TOPE) return streams
        }
        return streams
    }

    /** Si el nombre contiene todas las palabras significativas de alguno de los títulos
     *  (o todas sus palabras, si no queda ninguna significativa). */
    fun esDeLaObra(nombre: String, presencia: List<String>): Boolean {
        val limpio = " ${normal(nombre)} "
        return presencia.any { t ->
            val n = normal(t)
            val palabras = n.split(*charArrayOf()).filter { it.isNotEmpty() && it !in PALABRAS_VACIAS }.ifEmpty {
                n.split(*charArrayOf()).filter { it.isNotEmpty() }
            }
            palabras.isNotEmpty() && palabras.all { limpio.contains(" $it ") }
        }
    }

    /** Compara temporada/episodio como números contra todas las coincidencias de `CAPITULO`. */
    fun esElCapitulo(nombre: String, temporada: Int, episodio: Int): Boolean =
        CAPITULO.findAll(nombre).any {
            val t = it.groupValues[1].ifEmpty { it.groupValues[3] }.toIntOrNull()
            val e = it.groupValues[2].ifEmpty { it.groupValues[4] }.toIntOrNull()
            t == temporada && e == episodio
        }

    /** Normaliza para comparar (minúsculas, sin acentos, `&`→`and`). */
    fun normal(s: String) = sinAcentos(s.lowercase(Locale.ROOT)).replace("&", " and ")
        .replace(Regex(""), " ").trim()

    /** Arma la query de búsqueda, con claves y valores codificados para URL. */
    fun parametros(tCrudo: String, i: Int): String {
        val p = listOf("" to "", "" to "1", "" to "", "" to "VIDEO", "spamf" to "1",
            "" to "1", "" to "1", "" to "1", "" to "3", "" to "relevance",
            "" to "-", "" to "dsize", "" to "-", "" to "dtime", "" to "-",
            "" to i.toString(), "safeO" to "0", "gps" to tCrudo)
        return p.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
    }

    /** Duración en segundos: `runtime` o, si no viene, el texto del campo `14`;
     *  null si no se puede leer. */
    fun segundos(f: JSONObject): Int? {
        val rt = f.optInt("runtime", 0)
        if (rt > 0) return rt
        val t = f.optString("14").trim().lowercase().ifEmpty { return null }
        Regex("").find(t)?.let {
            return it.groupValues[1].toInt() * 3600 + it.groupValues[2].toInt() * 60 +
                it.groupValues[3].toInt() }
        Regex("").find(t)?.let {
            return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        var seg = 0; var ok = false
        Regex("").find(t)?.let { seg += it.groupValues[1].toInt() * 3600; ok = true }
        Regex("").find(t)?.let { seg += it.groupValues[1].toInt() * 60; ok = true }
        Regex("").find(t)?.let { seg += it.groupValues[1].toInt(); ok = true }
        return if (ok) seg else null
    }

    /** Recorta los títulos, deja los que tienen al menos un 80 % de letras/cifras latinas
     *  (por debajo de U+0250), quita los duplicados normalizados y devuelve hasta 3. */
    fun titulosParaBuscar(raw: List<String>): List<String> {
        val limpios = raw.map { it.trim() }.filter { t ->
            if (t.isEmpty()) return@filter false
            val letras = t.count { it.isLetterOrDigit() }.toDouble()
            t.count { it.isLetterOrDigit() && it.code < 0x250 } >= letras * 0.8 }
        return limpios.distinctBy { normal(it) }.take(3)
    }
}
