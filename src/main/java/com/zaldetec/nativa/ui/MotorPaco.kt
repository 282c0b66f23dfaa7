package com.zaldetec.nativa.ui

import kotlin.math.abs
import kotlin.math.floor

/**
 * El motor de los avatares propios: pinta en SVG un «quién» con las piezas de los datos de Paco
 * (el JSON de assets/paco.bin). Los datos:
 *
 *     { "encuadres": { "<encuadre>": [x, y, ancho, alto], ... },
 *       "piezas": { "<tipo>": { "<nombre>": { "z": <orden>, "svg": "<g>…</g>" }, ... }, ... } }
 *
 * Los tipos son los de `piezas` del «quién» (body, head, hair…) más "cara" y "orejas". En el SVG de
 * cada pieza, `{{clave}}` se cambia por el color del mismo nombre del «quién» (piel, cabello, ropa…)
 * y `{{id}}` por el prefijo de los ids del dibujo. Las piezas se apilan de menor a mayor `z`.
 */
class MotorPaco(texto: String) {
    @Suppress("UNCHECKED_CAST")
    private val datos: Map<String, Any?> = Json.leer(texto) as Map<String, Any?>

    /**
     * El SVG del «quién» [q] a [tam] px, con [id] como prefijo de sus ids; con [cabecera], empieza por
     * la declaración XML. `encuadre` elige la caja de los datos; `redondo`, recortarlo en círculo.
     */
    fun pintar(q: Map<String, Any?>, id: String, tam: Int, cabecera: Boolean): String {
        val piezas = MotorPacoKt.obj(datos, "piezas") ?: emptyMap()
        val elegidas = LinkedHashMap<String, Any?>()
        (q["piezas"] as? Map<*, *>)?.forEach { (k, v) -> elegidas[k.toString()] = v }
        q["cara"]?.let { elegidas["cara"] = it }
        q["orejas"]?.let { elegidas["orejas"] = it }
        val valores = HashMap<String, String>()
        (q["colores"] as? Map<*, *>)?.forEach { (k, v) -> valores[k.toString()] = v.toString() }
        valores["id"] = id
        val capas = ArrayList<Pair<Double, String>>()
        for ((tipo, nombre) in elegidas) {
            if (nombre == null) continue
            val pieza = (piezas[tipo] as? Map<*, *>)?.get(nombre.toString()) as? Map<*, *> ?: continue
            val svg = pieza["svg"] as? String ?: continue
            capas.add(Pair((pieza["z"] as? Number)?.toDouble() ?: 0.0, rellenar(svg, valores)))
        }
        capas.sortWith(MotorPacoPintarComparator())
        val caja = MotorPacoKt.obj(datos, "encuadres")?.let { MotorPacoKt.lista(it, q["encuadre"]?.toString() ?: "") }
        val (x, y, w, h) = if (caja != null && caja.size >= 4) (0 until 4).map { MotorPacoKt.n(caja, it) }
            else listOf(0.0, 0.0, 100.0, 100.0)
        val sb = StringBuilder()
        if (cabecera) sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$tam\" height=\"$tam\" viewBox=\"")
            .append("${jsNum(x)} ${jsNum(y)} ${jsNum(w)} ${jsNum(h)}\">")
        val redondo = q["redondo"] == true
        if (redondo) {
            sb.append("<defs><clipPath id=\"${id}-redondo\"><circle cx=\"${jsNum(x + w / 2)}\" cy=\"${jsNum(y + h / 2)}\" r=\"${jsNum(minOf(w, h) / 2)}\"/></clipPath></defs>")
            sb.append("<g clip-path=\"url(#${id}-redondo)\">")
        }
        for ((_, svg) in capas) sb.append(svg)
        if (redondo) sb.append("</g>")
        return sb.append("</svg>").toString()
    }

    /** Cambia cada `{{clave}}` por su valor; las claves sin valor se quedan vacías. */
    private fun rellenar(svg: String, valores: Map<String, String>): String =
        HUECO.replace(svg) { m -> valores[m.groupValues[1]] ?: "" }

    companion object {
        private val HUECO = Regex("""\{\{(\w+)\}\}""")

        /** Un número como lo escribe JavaScript: sin «.0» si es entero. */
        fun jsNum(d: Double): String =
            if (d == floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
    }
}
