/*
 * Pure float arithmetic for fitting the header, the menu and the poster cards into the available
 * height; nothing is stored, so results depend only on the arguments. Most methods return a
 * neutral value (1, preferido or minimo) when a size argument is zero or negative. menuSeDesplaza
 * builds on aireDelMenu, and altoDelCartel builds on linea.
 */
package com.zaldetec.nativa.ui;

import kotlin.ranges.RangesKt;

/** Reglas puras de alto para la cabecera, el menú y los carteles. */
public final class ReglasAlto {
    /** Fracción mínima del hueco del menú. */
    public static final float HUECOS_MINIMO = 0.3F;
    /** Fracción mínima de la escala de los carteles. */
    public static final float SUELO_CARTELES = 0.75F;
    public static final ReglasAlto INSTANCE = new ReglasAlto();

    private ReglasAlto() {}

    public static float aireDelMenu(float altoRepantilla, float techoCita, float gap) {
        if (gap <= 0.0F || altoRepantilla <= 0.0F || techoCita < 0.0F) {
            return 1.0F;
        }
        // The room left below techoCita, divided by the gap, is clamped to [0.3, 1]. For example,
        // 800, 700 and 200 give (800 - 700) / 200 = 0.5.
        return RangesKt.coerceIn((altoRepantilla - techoCita) / gap, HUECOS_MINIMO, 1.0F);
    }

    /** Escala de los carteles para que lo que sobra quepa, redondeada a la centésima hacia abajo. */
    public static float ajusteCarteles(float maxHeight, float cabecera, float cuerpo, float pie, float altoPantalla,
            float proporcion, float topPadding) {
        if (cabecera < 0.0F || cuerpo <= 0.0F || maxHeight <= 0.0F || pie <= 0.0F || altoPantalla <= 0.0F) {
            return 1.0F;
        }
        float excesoReal = cabecera + cuerpo + pie - maxHeight;
        if (excesoReal <= topPadding) {
            return 1.0F;
        }
        // Example: an excess of 150, topPadding 25 and altoPantalla 800 give 1 - (50 + 150) / 800
        // = 0.75, which the floor keeps at 0.75. The lower bound is proporcion, capped at 1, times
        // 0.75.
        return RangesKt.coerceIn(
                (float) Math.floor((1.0F - (topPadding * 2.0F + excesoReal) / altoPantalla) * 100.0F) / 100.0F,
                Math.min(proporcion, 1.0F) * SUELO_CARTELES, 1.0F);
    }

    public static float altoCabecera(float preferido, float minimo, float densidad, float disponible, float arriba,
            float abajo) {
        if (arriba < 0.0F || abajo <= 0.0F || disponible <= 0.0F) {
            return preferido;
        }
        // The space left after both insets is divided by densidad and reduced by 2. The result
        // never exceeds preferido, and it is raised to the smaller of preferido and minimo.
        float cabe = Math.min(preferido, (disponible - arriba - abajo) / densidad - 2.0F);
        float suelo = Math.min(preferido, minimo);
        if (cabe < suelo) {
            return suelo;
        }
        return cabe;
    }

    /** Alto de un cartel: imagen más las líneas de título (lineas[0]) y de pie (lineas[2]). */
    public static float altoDelCartel(float altoImagen, float escala, int[] lineas) {
        float lineasTitulo = lineas[0];
        // Each title line costs linea(13) and each footer line costs linea(11), and three fixed
        // gaps of 4 are added around the image. lineas must have at least three entries.
        float conTitulo = linea(13.0F, escala) * lineasTitulo + (altoImagen + 4.0F) + 4.0F;
        float lineasPie = lineas[2];
        return linea(11.0F, escala) * lineasPie + conTitulo + 4.0F;
    }

    public static boolean cabeceraJusta(boolean movil, boolean sinAjuste, float alto, float limite, float escala) {
        if (movil) {
            // On mobile the header counts as tight below 340 times the scale. Elsewhere it must be
            // more than 0.5 under the limit, and never when sinAjuste is set.
            return alto < escala * 340.0F;
        }
        return !sinAjuste && alto < limite - 0.5F;
    }

    public static float huecosDelMenu(int elementos, int grupos) {
        return grupos * 16.0F + ((elementos + 1) * 16.0F + 46.0F);
    }

    /** Alto de una línea de texto de ese tamaño a esa escala. */
    public static float linea(float tamano, float escala) {
        return tamano * escala * 1.05F * 1.43F;
    }

    public static int[] lineasDelPie(boolean movil, boolean justa) {
        if (!movil && !justa) {
            return new int[]{2, 2, 1, 1};
        }
        return new int[]{1, 2, 1, 2};
    }

    public static int lineasSinopsis(boolean movil, boolean justa, boolean apaisada) {
        if (!movil && apaisada) {
            return 2;
        }
        if (justa && (!movil || apaisada)) {
            return 2;
        }
        return 3;
    }

    public static boolean menuSeDesplaza(float altoRepantilla, float techoCita, float gap) {
        // The menu has to scroll when the clamped gap plus techoCita overruns altoRepantilla by
        // more than 0.5.
        return altoRepantilla > 0.0F && techoCita >= 0.0F
                && aireDelMenu(altoRepantilla, techoCita, gap) * gap + techoCita > altoRepantilla + 0.5F;
    }

    public static float minimoCabecera(float minimo, float alto, float ocupado, float margen, float densidad) {
        if (alto <= 0.0F || densidad <= 0.0F) {
            return minimo;
        }
        return Math.max(minimo, (alto - RangesKt.coerceIn(ocupado, 0.0F, alto)) / densidad + margen + 1.0F);
    }
}
