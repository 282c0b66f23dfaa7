package com.zaldetec.nativa.catalogo

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

/**
 * "Si te gusta…": elegir las obras más parecidas a una dentro del propio
 * catálogo.
 *
 * Es lógica pura, sin Android ni red: los datos de cada obra (géneros, grupo,
 * fecha, votos…) llegan como funciones.
 */
object ParecidasLibres {

    /** Papeles que enlazan obras: propiedad, peso y un entero asociado. */
    val PAPELES = listOf(
        Triple("P170", 2.5, 3),
        Triple("P58", 1.5, 3),
        Triple("P57", 0.4, 3),
        Triple("P161", 0.8, 6)
    )

    /** Tope del peso sumado por obra en [sumar]. */
    const val EXTRA_MAX = 3.0

    /** Extra mínimo para aceptar una obra sin géneros en común. */
    const val SIN_GENERO = 2.0

    /** Votos mínimos para que una obra sea candidata. */
    const val MINIMO = 3

    /**
     * Las [limite] obras más parecidas a [idx], sumando el [extraDe] de cada una.
     * Vacío si [idx] no tiene géneros. [fechaDe] va en AAAAMMDD; si [idx] no es
     * película, se descartan las candidatas que lo son.
     */
    fun elegir(
        idx: Int,
        total: Int,
        generosDe: (Int) -> IntArray?,
        grupoDe: (Int) -> Int,
        fechaDe: (Int) -> Int,
        votosDe: (Int) -> Int,
        esPeliculaDe: (Int) -> Boolean,
        limite: Int = 20,
        extraDe: (Int) -> Double = { 0.0 },
    ): List<Int> {
        // Without genres of its own there is nothing to compare against, so there are no
        // suggestions.
        val generos = generosDe(idx)?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val grupo = grupoDe(idx)
        // Dates are AAAAMMDD, so 20190315 gives 2019; a zero date gives year 0, which is treated
        // as unknown below.
        val anio = fechaDe(idx) / 10000
        val esPeli = esPeliculaDe(idx)

        // Starting at 1 keeps the logarithm divisor in puntos non-zero even when every vote count
        // is zero.
        var maxVotos = 1
        for (i in 0 until total) if (votosDe(i) > maxVotos) maxVotos = votosDe(i)

        // Min-heap on score: once it holds more than limite entries the weakest is polled, so the
        // best limite remain.
        val mejores = PriorityQueue<Pair<Double, Int>>(limite + 1, compareBy { it.first })
        for (otro in 0 until total) {
            if (otro == idx || votosDe(otro) < MINIMO || (!esPeli && esPeliculaDe(otro))) continue
            val g = generosDe(otro) ?: continue
            val anioOtro = fechaDe(otro) / 10000
            val d = puntos(generos, g, grupo >= 0 && grupoDe(otro) == grupo,
                if (anio > 0 && anioOtro > 0) abs(anioOtro - anio) else null,
                votosDe(otro), maxVotos)
            val extra = extraDe(otro)
            // Sin géneros en común solo entra si el extra llega a SIN_GENERO.
            if (d < 0 && extra < SIN_GENERO) continue
            // A negative score (no shared genres) counts as zero, so such an item ranks by its
            // extra alone.
            mejores.add(max(d, 0.0) + extra to otro)
            if (mejores.size > limite) mejores.poll()
        }
        return mejores.sortedByDescending { it.first }.map { it.second }
    }

    /** Puntuación de parecido: Jaccard de géneros, mismo grupo, cercanía de
     *  años y votos en escala logarítmica. -1 si no comparten géneros. */
    fun puntos(
        generos: IntArray, otrosGeneros: IntArray, mismaFranquicia: Boolean,
        diffAnios: Int?, votos: Int, maxVotos: Int,
    ): Double {
        val comun = otrosGeneros.count { it in generos }
        if (comun == 0) return -1.0        // sin un género en común no se parecen en nada
        // Jaccard: genres {1,2,3} against {2,3,4} share 2 of 4 distinct ids, giving 0.5.
        val genJ = comun.toDouble() / (generos.size + otrosGeneros.size - comun)
        // Five years apart gives 0.8, 25 or more gives 0, and an unknown year gets a neutral 0.3.
        val trama = if (diffAnios == null) 0.3 else max(0.0, 1.0 - diffAnios / 25.0)
        // The most-voted item gets the full 2.5; 9 votes against a maximum of 99 gives 2.5 ×
        // ln10/ln100 = 1.25.
        val aplauso = 2.5 * (ln(votos + 1.0) / ln(max(1, maxVotos) + 1.0))
        return 3.0 * genJ + (if (mismaFranquicia) 0.8 else 0.0) + 0.8 * trama + aplauso
    }

    /** Suma a cada obra enlazada el peso de su origen en [base], sin contar
     *  [excluido] y con un tope de [EXTRA_MAX] por obra. */
    fun sumar(
        base: Map<Int, Double>,
        pares: List<Pair<Int, List<Int>>>,
        mapear: (Int) -> Int?,
        excluido: Int,
    ): Map<Int, Double> {
        val acc = HashMap<Int, Double>()
        for ((origen, conexiones) in pares) {
            val w = base[origen] ?: continue
            // Duplicates are dropped so an origin adds its weight only once per linked item.
            for (e in conexiones.toSet()) {
                val i = mapear(e) ?: continue
                if (i == excluido) continue
                acc[i] = (acc[i] ?: 0.0) + w
            }
        }
        // The cap applies after all origins are summed, so 2.5 + 1.5 + 0.8 ends at 3.0.
        return acc.mapValues { minOf(EXTRA_MAX, it.value) }   // tapa por obra
    }
}
