package com.zaldetec.nativa.ui

import android.os.Build

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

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
    var sinBordeDePrueba: Int = 0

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

/** Lo que hay detrás de la app (fuente del difuminado de las capas); null sin cristal. */
val LocalFondoApp = staticCompositionLocalOf<HazeState?> { null }

/** Lo que hay detrás del contenido de la sección (fuente del difuminado de las barras); null sin cristal. */
val LocalFondoContenido = staticCompositionLocalOf<HazeState?> { null }

/** Blanco translúcido del brillo de un nivel, sin pasar de [Cristal.TOPE_CLARO]. */
private fun brilloDe(n: Cristal.Nivel): Color =
    Color.White.copy(alpha = minOf(Cristal.TOPE_CLARO, n.brillo * Cristal.fuerza))

/** Borde claro del cristal, salvo que la prueba lo quite. */
private fun Modifier.bordeDeCristal(forma: Shape): Modifier =
    if (Cristal.sinBordeDePrueba != 0) this else border(1.dp, Color.White.copy(alpha = 0.14f), forma)

/**
 * Cristal de un [n]ivel: lo de detrás ([fondo]) difuminado y teñido con el fondo de la palanca de color,
 * más el brillo del nivel y la luz de fondo recortada a la [forma]. Sin [fondo] (o sin difuminado en el
 * aparato), el tinte va opaco.
 */
fun Modifier.cristal(n: Cristal.Nivel, forma: Shape, fondo: HazeState?): Modifier = composed {
    val tinte = Cristal.fondo.copy(alpha = Cristal.denso(n.fondo).coerceAtLeast(Cristal.FONDO_MINIMO))
    // Sitio en la raíz y tamaño de la raíz, para recortar la luz de fondo de la pantalla entera.
    val sitio = remember { mutableStateOf<Pair<Offset, Size>?>(null) }
    val base = this.clip(forma)
        .onGloballyPositioned { c -> sitio.value = c.positionInRoot() to c.findRootCoordinates().size.toSize() }
    val difuminado = if (fondo != null && Cristal.difumina) {
        base.hazeEffect(fondo, HazeStyle(Piel.FONDO, HazeTint(tinte), n.difuminado.dp, 0f))
    } else base.background(tinte.copy(alpha = maxOf(tinte.alpha, 1f - n.velo)), forma)
    difuminado
        .drawBehind {
            sitio.value?.let { (desde, raiz) ->
                if (Cristal.luz > 0 && Cristal.caja > 0)
                    luzDeFondo(Cristal.luz, raiz.width, raiz.height, desde, forma.createOutline(size, layoutDirection, this), Cristal.caja / 10f)
            }
            drawRect(brilloDe(n))
        }
        .bordeDeCristal(forma)
}

/** Fondo de un control (botón, selector, chip): con cristal, el brillo del nivel; sin él, [fondo] y [borde]. */
fun Modifier.controlOCristal(forma: Shape, fondo: Color?, borde: Color? = null): Modifier {
    val n = Cristal.nivel()
        ?: return this.then(if (fondo != null) Modifier.background(fondo, forma) else Modifier)
            .then(if (borde != null) Modifier.border(1.dp, borde, forma) else Modifier)
    return this.background(brilloDe(n), forma).bordeDeCristal(forma)
}

/** Fondo de un control encendido: con cristal, el acento de la palanca de color; sin él, [fondo]. */
fun Modifier.encendidoOCristal(forma: Shape, fondo: Color = Piel.ROSA): Modifier {
    if (Cristal.nivel() == null) return this.background(fondo, forma)
    return this.background(Cristal.acento.copy(alpha = 0.85f), forma).bordeDeCristal(forma)
}

/** Velo que tapa lo de detrás de un diálogo (ver [velo]). */
fun Modifier.veloDeCristal(): Modifier = this.background(velo())

/** Grupo de piezas sobre el cristal: un tinte claro y, con [borde], su filo. Sin cristal no cambia nada. */
fun Modifier.grupoDeCristal(forma: Shape, borde: Boolean = false): Modifier {
    val n = Cristal.nivel() ?: return this
    val r = this.background(Color.White.copy(alpha = n.tinte * 0.5f), forma)
    return if (borde) r.bordeDeCristal(forma) else r
}

/** Tarjeta vacía (sin imagen): con cristal, el brillo del nivel; sin él, el color de tarjeta. */
fun Modifier.tarjetaDeCristal(forma: Shape): Modifier {
    val n = Cristal.nivel() ?: return this.background(Piel.TARJETA, forma)
    return this.background(brilloDe(n), forma)
}

/** Caja: con cristal, [cristal] sobre el fondo de la app; sin él, [fondo] y [borde]. */
@Composable
fun Modifier.cajaOCristal(forma: Shape, fondo: Color, borde: Color? = Piel.BORDE): Modifier {
    val n = Cristal.nivel()
        ?: return this.background(fondo, forma).then(if (borde != null) Modifier.border(1.dp, borde, forma) else Modifier)
    return this.cristal(n, forma, LocalFondoApp.current)
}

/** Pastilla sobre una imagen: el brillo del nivel con su filo. */
fun Modifier.pastillaDeCristal(n: Cristal.Nivel, forma: Shape): Modifier =
    this.background(brilloDe(n), forma).bordeDeCristal(forma)

/**
 * Luz de fondo de [modo] sobre todo el lienzo: del mapa guardado en [LuzEnImagen] si está activa;
 * si no (o si falla), pintada aquí mismo.
 */
fun DrawScope.luzDeFondo(modo: Int) {
    if (modo <= 0) return
    if (LuzEnImagen.activa && LuzEnImagen.pintar(this, modo)) return
    luzDeFondo(modo, size.width, size.height)
}

/** La parte de la luz de fondo de una pantalla de [ancho]×[alto] que cae en [contorno], estando en [desde]. */
fun DrawScope.luzDeFondo(modo: Int, ancho: Float, alto: Float, desde: Offset, contorno: Outline, intensidad: Float) {
    if (modo <= 0) return
    if (LuzEnImagen.activa && LuzEnImagen.pintarEnCaja(this, modo, ancho, alto, desde, contorno, intensidad)) return
    clipPath(Path().apply { addOutline(contorno) }) {
        translate(-desde.x, -desde.y) { luzDeFondo(modo, ancho, alto, null, intensidad) }
    }
}

/**
 * Pinta la luz de fondo en [w]×[h]: un foco del acento arriba (a la izquierda, o centrado con
 * [Cristal.centro]), otro más tenue abajo a la derecha desde el modo 2 y un halo en medio desde el 3.
 * Con [outline] se recorta a él. Se apaga con la oscuridad de la piel.
 */
fun DrawScope.luzDeFondo(modo: Int, w: Float, h: Float, outline: Outline? = null, intensidad: Float = 1f) {
    if (modo <= 0 || w < 1f || h < 1f) return
    val fuerza = intensidad * (1f - Piel.oscuridad * 0.6f) * (0.16f + 0.04f * Cristal.relieve)
    val color = Cristal.acento
    val lado = maxOf(w, h)
    fun foco(centro: Offset, radio: Float, alfa: Float) = drawCircle(
        Brush.radialGradient(listOf(color.copy(alpha = alfa * fuerza), Color.Transparent), centro, radio),
        radio, centro,
    )
    val pintar = {
        foco(Offset(if (Cristal.centro > 0) w / 2 else w * 0.15f, h * 0.05f), lado * 0.7f, 1f)
        if (modo >= 2) foco(Offset(w * 0.9f, h * 0.95f), lado * 0.6f, 0.6f)
        if (modo >= 3) foco(Offset(w / 2, h / 2), lado * 0.45f, 0.35f)
    }
    if (outline == null) pintar() else clipPath(Path().apply { addOutline(outline) }) { pintar() }
}
