package com.zaldetec.nativa.ui

import kotlin.math.floor
import kotlin.math.roundToInt

/** Medidas de la interfaz calculadas según la forma de la pantalla. */
class Medidas(
    val forma: Forma,
    /** True en TV: las medidas se escalan respecto a 1920px de ancho. */
    val tv: Boolean,
    /** Ancho y alto del área disponible. */
    val ancho: Float,
    val alto: Float,
    /** Tamaño de carteles elegido ("pequeno", "mediano" o "grande"). Solo se aplica fuera de móvil. */
    private val tamCarteles: String = "mediano",
    /** Ajuste del tamaño de los carteles. En móvil se ignora. */
    val ajusteCarteles: Float = 1f,
) {
    val ancha: Boolean get() = forma == Forma.ANCHA
    val media: Boolean get() = forma == Forma.MEDIA
    val movil: Boolean get() = forma == Forma.MOVIL

    /** Escala en TV: 1,5 sobre 1920px de ancho; 1 en el resto. */
    val escala = if (tv) ancho * 1.5f / 1920f else 1f

    /** Factor según el tamaño de carteles elegido. Solo fuera de móvil. */
    private val fElegido = if (movil) 1f else when (tamCarteles) {
        "pequeno" -> PEQUENOS
        "grande" -> 1.10f
        else -> 0.85f
    }

    /** Factor final: elegido × ajuste. En móvil siempre 1. */
    private val factorCarteles = if (movil) 1f else fElegido * ajusteCarteles

    /** Piso del factor de carteles fuera de móvil (0,72 / elegido, como mucho 1). En móvil 1. */
    val minimoCarteles: Float = if (movil) 1f else (0.72f / fElegido).coerceAtMost(1f)

    /** Margen horizontal. */
    val margen = m(12f, 20f, 24f)
    /** Separación entre carteles. */
    val sepCartel = if (movil) m(10f, 14f, 16f)
        else ((1 + factorCarteles) * m(10f, 14f, 16f) / 2).roundToInt().toFloat()
    /** En móvil caben tres carteles a lo ancho. */
    val anchoCartel = if (movil) ((ancho - margen * 2 - sepCartel * 2 - 8) / 3).let { floor(it) }
        else (m(108f, 132f, 150f) * factorCarteles).roundToInt().toFloat()
    /**
     * Keeps a 2:3 poster ratio; e.g. ancho 400 on mobile gives anchoCartel floor((400 - 24 - 20 -
     * 8) / 3) = 116 and alto 174.
     */
    val altoCartel = if (movil) floor(anchoCartel * 1.5f)
        else (m(162f, 198f, 225f) * factorCarteles).roundToInt().toFloat()

    /**
     * Tile sizes follow only the form and scale, never the poster size setting.
     */
    val anchoTeja = m(220f, 260f, 300f)
    val altoTeja = m(124f, 146f, 168f)

    /** Alto de la portada. En móvil 0. */
    val altoPortada = if (movil) 0f else m(0f, 400f, 460f).coerceAtMost(maxOf(240f * escala, alto - (110f * escala + altoCartel) - 30f * escala))
    /** Alto del fondo de cabecera. */
    val altoFondo = if (tv) 270f * escala else m(0f, 250f, 330f)
    /** Cabecera grande: al menos [altoFondo] y como mucho [altoPortada]; en móvil igual a [altoFondo]. */
    val altoCabeceraGrande = if (movil) altoFondo else maxOf(altoFondo, alto - (110f * escala + altoCartel) - 45f * escala).coerceAtMost(altoPortada)
    /**
     * Panel and poster have no mobile size, so they are 0 there.
     */
    val anchoPanel = m(0f, 300f, 400f)
    /** Anchos/altos por tipo de cartel. */
    val anchoTarjeta = m(96f, 116f, 130f)
    val altoFotoTarjeta = m(134f, 160f, 180f)
    val anchoCapitulo = m(132f, 192f, 224f)
    val altoCapitulo = m(74f, 108f, 126f)
    val anchoPoster = m(0f, 180f, 240f)
    val altoPoster = m(0f, 270f, 360f)
    /** Título grande de la portada. */
    val tituloGrande = m(26f, 34f, 44f)

    /** Elige el valor de la forma actual y lo multiplica por la escala. */
    private fun m(movil: Float, media: Float, ancha: Float): Float = when (forma) {
        // On TV the form is always ANCHA and escala is ancho × 1.5 / 1920; e.g. 1920 wide gives
        // 1.5, so a 24 margin becomes 36.
        Forma.MOVIL -> movil
        Forma.MEDIA -> media
        Forma.ANCHA -> ancha
    } * escala

    /**
     * Ancho de un diálogo: [anchoBase] escalado, con tope en el ancho menos márgenes
     * (al menos 200). En móvil siempre el tope.
     */
    fun anchoDialogo(anchoBase: Float): Float {
        // The 200 floor applies even when the screen is narrower, so the result can exceed ancho -
        // 2 × margen.
        val tope = maxOf(200f, ancho - margen * 2)
        if (movil) return tope
        return minOf(anchoBase * escala, tope)
    }

    /** Copia de estas medidas con un ajuste distinto de carteles. */
    fun conCarteles(ajuste: Float): Medidas = Medidas(forma, tv, ancho, alto, tamCarteles, ajuste)

    /** Copia con la escala multiplicada por [factor]. Factor 1 = idéntico al actual. */
    fun conEscala(factor: Float): MedidasEscaladas = MedidasEscaladas(this, escala * factor)

    /**
     * PEQUENOS equals the 0.72 in minimoCarteles, so with small posters that floor is exactly 1.
     */
    companion object {
        /** Factor de los carteles pequeños. */
        const val PEQUENOS = 0.72f

        /** Elige la forma según el ancho: en TV siempre ancha; < 700 móvil; < 1200 media. */
        fun de(ancho: Float, alto: Float, tv: Boolean, tamCarteles: String = "mediano"): Medidas {
            // Limits are strict: exactly 700 is MEDIA and exactly 1200 is ANCHA.
            val forma = when {
                tv -> Forma.ANCHA
                ancho < 700f -> Forma.MOVIL
                ancho < 1200f -> Forma.MEDIA
                else -> Forma.ANCHA
            }
            // The poster adjustment starts at 1; use conCarteles to change it.
            return Medidas(forma, tv, ancho, alto, tamCarteles)
        }
    }
}
