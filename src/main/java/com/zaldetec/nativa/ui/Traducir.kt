package com.zaldetec.nativa.ui

import android.content.Context

import androidx.compose.ui.text.intl.LocaleList

import com.zaldetec.nativa.datos.Idiomas
import com.zaldetec.nativa.datos.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Traduce los textos de la app, escritos en español, con las tablas de `assets/trad` y `assets/trad_addons`:
 * textos exactos y plantillas con datos (`{}` o `{n}`).
 */
object Traducir {
    private lateinit var ctx: Context

    fun iniciar(context: Context) {
        ctx = context.applicationContext
    }

    /**
     * Traduce cada elemento (sin repetidos) y los junta con comas y el nexo del idioma ([juntarConY]).
     */
    fun lista(ids: List<String>): String {
        alDia()
        return juntarConY(ids.distinct().map(::t), idioma)
    }

    /** Idiomas con traducción. Catalán, gallego y vasco usan el español; los demás, el inglés. */
    val IDIOMAS = setOf("es", "en", "fr", "pt", "de", "it", "hi", "ja")
    private fun corto(idioma: String): String =
            idioma.substringBefore('-').lowercase().let { if (it in IDIOMAS) it else if (it in setOf("ca", "gl", "eu")) "es" else "en" }

    /** Se crean sólo si alguna vez hacen falta. */
    private val JA by lazy { LocaleList("ja-JP") }

    private val HI by lazy { LocaleList("hi-IN") }

    /**
     * LocaleList forzado por idioma, o `null` si no hace falta.
     */
    fun locales(): LocaleList? = when (corto(Idiomas.app())) {
        "ja" -> JA
        "hi" -> HI
        else -> null
    }

    /** Un dato de plantilla: `{}` o `{n}`. */
    private val DATO = Regex("\\{\\d*\\}")

    /** Regex de una plantilla: el texto tal cual y un grupo por cada dato. */
    private fun aRegex(s: String): Regex {
        // One more literal than data: "{} de {}" splits into "", " de ", "".
        val l = s.split(DATO)
        val nums = DATO.findAll(s).toList()
        // Lazy, and never crosses " · ", so a datum cannot swallow a segment that t() splits
        // apart.
        val sVali = "((?:(?! · ).)*?)"  // un dato: cualquier texto sin « · »
        val r = StringBuilder("^")
        l.forEachIndexed { i, lit ->
            r.append(Pattern.quote(lit))
            if (i < nums.size) r.append(sVali)
        }
        r.append("$")
        return Regex(r.toString(), RegexOption.DOT_MATCHES_ALL)
    }

    /** Idioma de las tablas cargadas. */
    @Volatile private var idioma = "es"
    private var exactos = emptyMap<String, String>()

    // Plantillas con datos, la más larga primero.
    private var plantillas = emptyList<Pair<Regex, String>>()

    // Textos ya traducidos.
    private val hechos = ConcurrentHashMap<String, String>()
    private fun alDia(): Unit {
        val nuevo = corto(Idiomas.app())
        // Fast path without the lock; idioma is volatile, so an unchanged language costs one read.
        if (nuevo == idioma) return
        synchronized(this) {
            if (nuevo == idioma) return
            hechos.clear()

            // en español no se traduce
            if (nuevo == "es") {
                exactos = emptyMap()
                plantillas = emptyList()
                // idioma is written last: its volatile write publishes the new tables to readers.
                idioma = nuevo
                return
            }
            var m: JSONObject
            try {
                val json = ctx.assets.open("trad/${nuevo}.json")
                m = JSONObject(json.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                Log.w("PlayerStream", "Traducciones ${nuevo}: ${e.javaClass.simpleName}")
                // A missing or bad file leaves only addon keys, so most texts stay in Spanish.
                m = JSONObject()
            }

            // Traducciones de los addons: sólo rellenan las claves que faltan.
            try {
                val addones = ctx.assets.list("trad_addons") ?: emptyArray()
                for (id in addones) {
                    try {
                        val txt = ctx.assets.open("trad_addons/$id/${nuevo}.json").bufferedReader().use { it.readText() }
                        val a = JSONObject(txt)
                        val it = a.keys()
                        // The main table wins over addons; between addons, the first listed wins.
                        while (it.hasNext()) { val k = it.next(); if (!m.has(k)) m.put(k, a.optString(k)) }
                    } catch (e: Exception) {}
                }
            } catch (e: Exception) {}
            val ex = HashMap<String, String>(m.length())
            val pl = ArrayList<Pair<Regex, String>>()
            for (k in m.keys()) {
                val v = m.optString(k)
                // An empty translation is dropped, so that text stays untranslated.
                if (v.isEmpty()) continue
                if (DATO.containsMatchIn(k)) pl.add(aRegex(k) to v) else ex[k] = v
            }
            // Orden: la plantilla más larga primero; gana la primera que encaje.
            if (pl.size > 1) pl.sortByDescending { it.first.pattern.length }
            exactos = ex
            plantillas = pl
            idioma = nuevo
        }
    }

    /**
     * Traduce [s] con la primera plantilla que encaje; los datos se traducen aparte con [t].
     */
    private fun conPlantilla(s: String): String? {
        for ((re, tpl) in plantillas) {
            val m = re.matchEntire(s) ?:
                    continue
            // Un dato que empieza pegado a una letra es parte de una palabra: no es esta plantilla.
            if (m.groups.drop(1).any { gr ->
                        gr != null && gr.range.first > 0 && gr.value.isNotEmpty() &&
                                s[gr.range.first - 1].isLetter() && gr.value[0].isLetter()
                    })
                // Skip templates where a literal ending in a letter runs straight into a datum
                // starting with one.
                continue
            val partes =
                    m.groupValues.subList(1, m.groupValues.size).map(Traducir::t)
            // A bad index in tpl throws; the text then falls back to the other strategies instead
            // of the next template.
            return try {
                formatear(tpl, partes)
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /** Pone [partes] en los datos de [tpl]: `{}` las toma por orden y `{n}` toma la parte n. */
    private fun formatear(tpl: String, partes: List<String>): String {
        var n = 0
        return DATO.replace(tpl) { r ->
            val k = r.value.removeSurrounding("{", "}")
            // "{}" counts from 0 on its own; "{n}" is 0-based and does not move that count.
            if (k.isEmpty()) partes[n++] else partes[k.toInt()]
        }
    }

    /**
     * Un trozo: exacto, con plantilla o, si es una lista con comas, elemento a elemento (sólo si están
     * todos). Conserva los espacios de los bordes.
     */
    private fun trozo(s: String): String {
        val limpio = s.trim()
        var hecho = exactos[limpio] ?: conPlantilla(limpio)
        if (hecho == null && limpio.contains(", ")) {
            val partes = limpio.split(", ").map { it.trim() }
            // All or nothing: a list with one unknown item stays as it was.
            if (partes.all { exactos.containsKey(it) }) hecho = partes.joinToString(", ") { exactos.getValue(it) }
        }
        if (hecho == null) return s
        // Keeps the outer whitespace: "  Hola " becomes "  Hello ".
        return s.substring(0, s.length - s.trimStart().length) + hecho + s.substring(s.trimEnd().length)
    }

    /**
     * Traduce [s] al idioma de la app. Lo que acaba en un espacio de anchura cero no se toca.
     */
    fun t(s: String): String {
        alDia()
        val id = idioma
        if (id == "es" || s.isBlank() || s.endsWith("\u200b")) return s
        // Keyed by the raw text, outer spaces included.
        hechos[s]?.let { return it }
        val limpio = s.trim()
        var hecho = exactos[limpio] ?: conPlantilla(limpio)
        // Each segment is translated separately; unknown segments stay as they are.
        if (hecho == null && limpio.contains(" · ")) {
            hecho = limpio.split(" · ").joinToString(" · ") { trozo(it) }
        }
        if (hecho == null && limpio.contains(", ")) {
            hecho = trozo(limpio)
        }
        val res = if (hecho != null && hecho != limpio) {
            s.substring(0, s.length - s.trimStart().length) + hecho + s.substring(s.trimEnd().length)
        } else {
            s
        }
        // Capped at 20000 entries; past that, results are still returned but not stored.
        synchronized(this) { if (idioma == id && hechos.size < 20000) hechos[s] = res }
        return res
    }
}
