package com.zaldetec.nativa.ui

import android.content.Context
import androidx.compose.ui.graphics.Color
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import org.json.JSONObject

// ── Avatares SVG (avatares.bin) recoloreados según el color del tema ──────

object Avatares {
    private var cargado = false
    var orden: List<Int> = emptyList()
        private set
    var grupos: List<Pair<String, List<Int>>> = emptyList()   // (nombre, [ids])
        private set
    private val partes = HashMap<Int, IntArray>()              // bloque, pose, estilo
    private val svgs = HashMap<String, String>()              // "bloque_estilo" -> svg
    private val caras = ArrayList<Array<String>>()             // [piel, pelo, piel alternativa] por bloque
    private var rubio = "#D9B25F"
    private var barbaRubia = "#9C7634"
    private val sustitutos = HashMap<Int, Int>()               // viejo -> equivalente actual

    const val PROPIO = 900000
    // avatares viejos: sin dibujo del catálogo
    private val viejos = HashSet<Int>()
    private val TONOS: Map<String, Triple<Double, Double, Double>> = mapOf(
        "piel" to Triple(-0.008, 0.765, 0.824),
        "pelo" to Triple(-0.012, 0.218, 0.638),
        "ropa" to Triple(-0.022, 0.386, 0.59))                 // desplazamiento de tono, saturación, multiplicador de luminosidad
    private val VERSIONES: List<Map<String, Triple<Double, Double, Double>>> = listOf(
        emptyMap(),
        mapOf("piel" to Triple(-0.03, 0.52, 0.62)),
        mapOf("pelo" to Triple(0.02, 0.64, 0.95)))

    private fun colores(primary: Color, pose: Int, onP: (Color) -> Color): List<String> {
        val (h, _, l) = primary.aHls()
        // Map addition lets a pose override replace the base entry for the same key. A pose with
        // no override keeps the base values.
        val base = TONOS + (VERSIONES.getOrNull(pose) ?: emptyMap())
        return listOf("piel", "pelo", "ropa").map { k ->
            val (dh, ms, ml) = base[k]!!
            // Saturation is fixed, while hue is shifted and lightness scaled from the theme. For
            // example, theme lightness 0.5 gives skin lightness 0.5 × 0.824 = 0.412.
            onP(deHls(dh + h, ms, l * ml)).hexDe().drop(1)
        }
    }

    // Caras: recolorea piel, cejas, barba y fondo
    private fun svgCara(id: Int, piel: Int, estilo: Int, primary: Color, onP: (Color) -> Color): String? {
        var svg = svgs["c${id}_$estilo"] ?: return null
        val c = caras.getOrNull(id) ?: return null
        val pielHex = if (piel == 1) c[2] else c[0]
        // Skin variant 1 uses the alternative skin colour, and variant 2 keeps the base skin but
        // swaps in blond brows and beard.
        val cejaHex = if (piel == 2) rubio else c[1]
        val barbaHex = if (piel == 2) barbaRubia else c[1]
        return svg.replace("#a40005", pielHex).replace("#a20002", cejaHex)
            .replace("#a30003", barbaHex).replace("#a10004", onP(fondoDelTema(primary)).hexDe())
    }

    const val KIDS = 300000
    private var kids = 0
    /**
     * Kids ids run from KIDS up to KIDS + kids, exclusive. Until cargar runs, kids is 0 and no id
     * matches.
     */
    fun esKids(id: Int?) = id != null && id >= KIDS && id < KIDS + kids

    fun cargar(context: Context) {
        // The flag is set before parsing, so a load that throws is not retried on later calls.
        if (cargado) return
        cargado = true
        val json = InputStreamReader(GZIPInputStream(context.assets.open("avatares.bin")), Charsets.UTF_8)
            .buffered().readText()
        val root = JSONObject(json)
        val ord = root.getJSONArray("orden")
        orden = (0 until ord.length()).map { ord.getInt(it) }
        val pp = root.getJSONObject("partes")
        for (k in pp.keys()) {
            val a = pp.getJSONArray(k)
            partes[k.toInt()] = IntArray(a.length()) { a.getInt(it) }
        }
        val svgs = root.getJSONObject("svg")
        for (k in svgs.keys()) this.svgs[k] = svgs.getString(k)
        grupos = root.optJSONArray("grupos")?.let { outer ->
            (0 until outer.length()).map { i ->
                val pair = outer.getJSONArray(i)
                val ids = pair.getJSONArray(1)
                pair.getString(0) to (0 until ids.length()).map { j -> ids.getInt(j) }
            }
        } ?: emptyList()
        if (grupos.isEmpty()) grupos = listOf("PlayerStream" to orden)
        // cantidad de avatares en assets/kids
        kids = context.assets.list("kids")?.size ?: 0
        // si hay grupo "Caras", los ids de los grupos "PlayerStream" son viejos
        if (grupos.any { it.first == "Caras" }) {
            grupos.filter { it.first == "PlayerStream" }.forEach { viejos.addAll(it.second) }
        }
        // sustitutos: IDs viejos que ya fueron retirados del catálogo → su equivalente vigente
        root.optJSONObject("sustitutos")?.let { s ->
            for (k in s.keys()) sustitutos[k.toInt()] = s.getInt(k)
        }
        // propagar: un avatar viejo que se sustituyó por uno que ES viejo también es viejo
        sustitutos.forEach { (m, e) -> if (e in viejos) viejos.add(m) }
        // mezclar los dos catálogos en uno solo; luego se agregan los avatares de kids
        val merged = grupos.filter { !(it.first == "PlayerStream" && grupos.any { g -> g.first == "Caras" }) }
            .map { if (it.first == "Caras") "PlayerStream" to it.second else it }
        // los avatares de kids se agregan al final como un grupo aparte "Kids"
        val propiosIds = (0 until kids).map { KIDS + it }
        // The Kids group is always appended, even when it is empty.
        grupos = merged + ("Kids" to propiosIds)
        root.optJSONArray("caras")?.let { a ->
            for (i in 0 until a.length()) { val c = a.getJSONArray(i); caras.add(arrayOf(c.getString(0), c.getString(1), c.getString(2))) }
        }
        rubio = root.optString("rubio", rubio)
        barbaRubia = root.optString("barba_rubia", barbaRubia)
    }

    fun equivalente(id: Int?): Int? {
        if (id == null) return null
        // Old ids are checked before the substitutes, so an old id never resolves to a
        // replacement.
        if (id in viejos) return null   // avatar viejo: sin dibujo del catálogo
        return sustitutos[id] ?: id
    }
    fun es(id: Int?): Boolean {
        if (id == null) return false
        val e = equivalente(id)
        // PROPIO counts as valid without any catalog entry.
        return (e != null && partes.containsKey(e)) || esKids(id) || id == PROPIO
    }
    fun radio(id: Int?, size: Float) = if (esKids(id)) size * 0.20f else size / 2
    fun fondoDelTema(primary: Color): Color {
        val (h, _, l) = primary.aHls()
        return deHls(h, 0.50, l * 0.55)
    }
    /**
     * Unknown or old ids fall back to group 0.
     */
    fun grupoDe(id: Int?): Int { val e = equivalente(id) ?: return 0; return grupos.indexOfFirst { e in it.second }.coerceAtLeast(0) }

    fun svg(id: Int, primary: Color, onP: (Color) -> Color = { it }): String? {
        val e = equivalente(id) ?: return null
        // A fourth entry equal to 1 marks a face. Its first three entries are then read as face
        // index, skin variant and style instead of block, pose and style.
        partes[e]?.let { if (it.size > 3 && it[3] == 1) return svgCara(it[0], it[1], it[2], primary, onP) }
        val (b, pose, st) = partes[e] ?: return null
        var svg = svgs["${b}_$st"] ?: return null
        val c = colores(primary, pose, onP)
        val fondo = onP(fondoDelTema(primary)).hexDe()
        // Both letter cases are replaced because a placeholder may appear either way in the SVG
        // text.
        svg = svg.replace("a10001", c[0]).replace("A10001", c[0])
            .replace("a10002", c[1]).replace("A10002", c[1])
            .replace("a10003", c[2]).replace("A10003", c[2])
            .replace("a10004", fondo).replace("A10004", fondo)
        return svg
    }
}
