package com.zaldetec.nativa.catalogo

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

/**
 * Corrección de búsqueda: dejar el texto en plano (minúsculas, sin acentos, con las
 * conjunciones como "y") y generar variantes y formas recortadas para cotejar títulos.
 */
object Busqueda {

    private val CONJUNCIONES = setOf("&", "and", "et", "und", "e", "y")
    private val DIACRITICOS = Regex("[\\u0300-\\u036F\\u1AB0-\\u1AFF\\u1DC0-\\u1DFF\\u20D0-\\u20FF\\uFE20-\\uFE2F]+")

    /** Quita tildes, signos y espacios sobrantes, y cambia las conjunciones por "y". "Él Hoyo" → "el hoyo". */
    fun plano(s: String): String {
        // Spacing out "&" makes it a token of its own, so "tom&jerry" becomes "tom & jerry" and
        // the "&" can then be mapped to "y".
        val conAmp = s.replace("&", " & ")
        // NFKD splits an accented letter into its base letter plus a combining mark, and also
        // folds compatibility forms. For example, "É" becomes "E" followed by U+0301.
        val descompuesto = Normalizer.normalize(conAmp, Normalizer.Form.NFKD)
        val sinAcentos = DIACRITICOS.replace(descompuesto, "")
        val recompuesto = Normalizer.normalize(sinAcentos, Normalizer.Form.NFC)
        val minus = recompuesto.lowercase(Locale.ROOT)
        // "&" is kept in the class so the lone token survives until the conjunction mapping below.
        return Pattern.compile("[^\\p{L}\\p{M}\\p{N}&]+").matcher(minus).replaceAll(" ")
            .trim().split(' ').filter { it.isNotEmpty() }
            .joinToString(" ") { p -> if (p in CONJUNCIONES) "y" else p }
    }

    /**
     * Posibles formas del texto, sin duplicados y sin vacías:
     * el original, la versión en plano, y con "y" cambiada por "&" o "and".
     */
    fun variantes(crudo: String): List<String> {
        val limpio = plano(crudo)
        return listOf(crudo.trim(), limpio, limpio.replace(" y ", " & "), limpio.replace(" y ", " and "))
            .filter { it.isNotEmpty() }.toSet().toList()
    }

    // -- Difuso: para corregir un recurso a un título real del catálogo -------------

    /** Similitud 0..1 del texto con el más parecido de los títulos dados (tras pasarlos a plano). */
    fun parecido(a: String, vararg b: String): Double {
        val na = plano(a); var best = 0.0
        for (t in b) {
            val nb = plano(t)
            if (nb.isEmpty() || na.isEmpty()) continue
            if (nb.contains(na)) return 1.0          // contiene el recurso → acierto directo
            // For example, a resource "el hoyo 2" (9 chars) against the title "el hoyo" (7 chars)
            // scores 7/9 ≈ 0.78.
            if (na.contains(nb)) best = maxOf(best, nb.length.toDouble() / na.length) // recurso con sufijo
            // Razón de Ratcliff–Obershelp, comparando el recurso contra el título completo y
            // contra el título recortado a su tamaño.
            best = maxOf(best, maxOf(ratcliff(na, nb), ratcliff(na, nb.take(na.length + 2))))
        }
        return best
    }

    /** Coincidencia "gestalt" 2·A/(|a|+|b|) con la subcadena común más larga (recursivo). */
    private fun ratcliff(a: String, b: String): Double {
        if (a.isEmpty() && b.isEmpty()) return 1.0
        // For example, "abcd" vs "abd" matches "ab" and then "d", giving 2·3/7 ≈ 0.86.
        return 2.0 * comunes(a, b, 0, a.length, 0, b.length) / (a.length + b.length)
    }

    private fun comunes(aa: String, bb: String, a1: Int, a2: Int, b1: Int, b2: Int): Int {
        if (a1 >= a2 || b1 >= b2) return 0
        var bi = 0; var bj = 0; var bl = 0
        var prev = IntArray(b2 - b1 + 1)
        for (i in a1 until a2) {
            val cur = IntArray(b2 - b1 + 1)
            for (j in b1 until b2) {
                if (aa[i] == bb[j]) {
                    // prev holds, per column, the run ending at the previous row; cur is shifted
                    // one place, so index j-b1+1 is the run ending at j.
                    val l = prev[j - b1] + 1; cur[j - b1 + 1] = l
                    // Strict ">" keeps the first longest match found, in row order.
                    if (l > bl) { bl = l; bi = i - l + 1; bj = j - l + 1 }
                }
            }
            prev = cur
        }
        if (bl == 0) return 0
        // The pieces left and right of the match are scored independently, and matches never cross
        // it.
        return bl + comunes(aa, bb, a1, bi, b1, bj) + comunes(aa, bb, bi + bl, a2, bj + bl, b2)
    }

    /**
     * Formas recortadas del texto para cazar erratas leves: cada palabra de más de 5 letras
     * pierde hasta dos del final (quedan al menos 4), cada palabra de más de 3 letras se
     * queda en 3 y, con varias palabras, cada palabra suelta de 3 letras o más. Sin vacías,
     * sin duplicados y sin el propio texto en plano.
     */
    fun conErrores(crudo: String): List<String> {
        val p = plano(crudo)
        val palabras = p.split(' ').filter { it.isNotEmpty() }
        val recorte = palabras.joinToString(" ") {
            // For example, "batman" (6) becomes "batm" and "pelicula" (8) becomes "pelicu".
            if (it.length > 5) it.take(maxOf(4, it.length - 2)) else it
        }
        val solPrim = palabras.joinToString(" ") { if (it.length > 3) it.take(3) else it }
        val out = mutableListOf(recorte, solPrim)
        if (palabras.size > 1) {  // palabras sueltas, sin las cortas ni la conjunción
            palabras.filter { it.length >= 3 && it != "y" }.forEach { out.add(it) }
        }
        return out.filter { it.isNotEmpty() && it != p }.toSet().toList()
    }
}
