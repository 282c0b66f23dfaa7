package com.zaldetec.nativa.ui

import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

import com.zaldetec.nativa.datos.Ajustes

/**
 * Efecto cristal: el nivel elegido en Ajustes ("cristal") y la palanca
 * de color ("cristal_color"), que va del gris al rosa.
 */
object Cristal {
    const val A_LA_VISTA = true

    const val FONDO_MINIMO = 0.20f

    const val TOPE_CLARO = 0.36f

    /** Valor por defecto de la palanca de color (0..10). */
    const val COLOR_DE_SIEMPRE = 5

    /**
     * When set, this replaces the Ajustes "cristal" value in nivel().
     */
    var dePrueba: String? = null   // QA: no / suave / medio / intenso
    /** QA: fuerza la palanca de color (0..10) sin tocar Ajustes "cristal_color". */
    var colorDePrueba: String? = null
    /** QA: valor de prueba para [caja]. */
    var cajaDePrueba: String? = null
    /** QA: valor de prueba para [luz]. */
    var luzDePrueba: String? = null
    /** QA: valor de prueba para [centro]. */
    var centroDePrueba: String? = null
    /** QA: valor de prueba para [relieve]. */
    var relieveDePrueba: String? = null
    var sinBordeDePrueba: Int = 1

    /** Cuenta los cambios de la palanca de color para recomponer. */
    private var cambios by mutableIntStateOf(0)

    /**
     * brillo comes from tinte. For "medio", 0.16 * 0.6 + 0.04 = 0.136.
     */
    class Nivel(
        val tinte: Float,
        val fondo: Float,
        val difuminado: Float,
        val velo: Float,
    ) { val brillo get() = tinte * 0.6f + 0.04f }

    /** Niveles del selector de cristal. */
    private val NIVELES = mapOf(
        "suave" to Nivel(tinte = 0.08f, fondo = 0.55f, difuminado = 12f, velo = 0.5f),
        "medio" to Nivel(tinte = 0.16f, fondo = 0.22f, difuminado = 24f, velo = 0.42f),
        "intenso" to Nivel(tinte = 0.24f, fondo = 0.06f, difuminado = 36f, velo = 0.34f),
    )

    val OPCIONES = listOf("no" to "Desactivado", "suave" to "Suave",
        "medio" to "Medio", "intenso" to "Intenso")

    /**
     * Returns null in light mode, and for "no" or any unknown value, since NIVELES has no such
     * key.
     */
    fun nivel(): Nivel? {
        if (Rendimiento.ligero) return null
        return NIVELES[dePrueba ?: Ajustes.texto("cristal", "no")]
    }

    val activo: Boolean get() = nivel() != null

    /** Acerca [f] a 0,85 en proporción a la [densidad]. */
    fun denso(f: Float): Float {
        // Moves f toward 0.85 by half the gap, scaled by densidad. With densidad 1 and f 0.25: 0.6
        // * 0.5 + 0.25 = 0.55. Values above 0.85 stay unchanged.
        val v = 0.85f - f
        return densidad * ((if (v < 0f) 0f else v) * 0.5f) + f
    }

    /** Palanca de color, de 0 (gris) a 1 (rosa). */
    val color: Float get() {
        // Lee [cambios] para que se recomponga al mover la palanca.
        if (cambios < 0) return 0.5f
        // A non-numeric test value falls back to Ajustes. The default of 5 gives 0.5.
        val diez = colorDePrueba?.toFloatOrNull()
            ?: Ajustes.numero("cristal_color", COLOR_DE_SIEMPRE.toDouble()).toFloat()
        return (diez / 10f).coerceIn(0f, 1f)
    }
    /**
     * This is 0 on the grey half and rises to 1 at full pink. For example, color 0.75 gives 0.5.
     */
    val densidad: Float get() = if (color <= 0.5f) 0f else (color * 2f - 1f)
    /**
     * This ranges from 1 to 2. For example, color 1 gives 2.
     */
    val fuerza: Float get() = if (color <= 0.5f) 1f else (1f + (color * 2f - 1f))
    /**
     * The accent is already fully ROSA from color 0.5 upward.
     */
    val acento: Color get() = lerp(Color.White, Piel.ROSA, minOf(1f, color * 2f))
    val neutro: Color get() = gris(Piel.FONDO)

    fun gris(c: Color): Color {
        // These are the Rec. 601 luma weights.
        val l = 0.299f * c.red + 0.587f * c.green + 0.114f * c.blue
        return Color(l, l, l, c.alpha)
    }

    val fondo: Color get() {
        val c = color
        val base = Piel.FONDO
        // Up to 0.5, fondo blends from grey FONDO to plain FONDO. Above that, it moves up to 85%
        // of the way toward a dark pink.
        if (c <= 0.5f) {
            val g = gris(base)
            return lerp(g, base, c * 2f)
        }
        val d = c * 2f - 1f
        val tinte = lerp(Color.Black, Piel.ROSA, 0.42f)
        return lerp(base, tinte, d * 0.85f)
    }

    /** Guarda la palanca de color (0..10) y avisa del cambio. */
    fun ponerColor(i: Int) {
        Ajustes.poner("cristal_color", i.coerceIn(0, 10))
        // Bumping cambios recomposes anything that reads color.
        cambios = cambios + 1
    }

    /**
     * caja defaults to 4. Non-numeric test values also fall back to 4.
     */
    val caja: Int get() = cajaDePrueba?.toIntOrNull() ?: 4

    val luz: Int get() = luzDePrueba?.toIntOrNull() ?: 2

    val centro: Int get() = centroDePrueba?.toIntOrNull()  ?: 0

    val relieve: Int get() = relieveDePrueba?.toIntOrNull() ?: 0

    /** Difuminado real solo desde el SDK 31. */
    val difumina: Boolean get() = Build.VERSION.SDK_INT >= 31

}
