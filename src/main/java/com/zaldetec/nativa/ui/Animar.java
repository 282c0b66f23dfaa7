package com.zaldetec.nativa.ui;

import androidx.compose.animation.core.CubicBezierEasing;

/** Tiempos y curvas compartidos por las animaciones de la app. */
public final class Animar {
    public static final int DESTELLO = 760;
    /**
     * Half of DESTELLO (760 / 2 = 380). Unlike the other durations, this one is a long.
     */
    public static final long DESTELLO_ESPERA = 380L;
    public static final int ENCIMA = 180;
    public static final int FONDO = 520;
    public static final int PANTALLA = 240;
    public static final int PULSO = 240;
    public static final float PULSO_HONDO = 0.035F;
    public static final Animar INSTANCE = new Animar();
    /**
     * LLEGAR and PASO keep both control points at or below 1, so they do not overshoot. Only
     * POSARSE goes past 1.
     */
    private static final CubicBezierEasing LLEGAR = new CubicBezierEasing(0.2F, 0.8F, 0.2F, 1.0F);
    private static final CubicBezierEasing PASO = new CubicBezierEasing(0.25F, 0.6F, 0.25F, 1.0F);
    /** Curva con rebote: su primer punto de control pasa de 1. */
    private static final CubicBezierEasing POSARSE = new CubicBezierEasing(0.2F, 1.3F, 0.35F, 1.0F);

    private Animar() {}

    /** Las animaciones se apagan en el modo ligero. */
    public final boolean getActivas() {
        return !Rendimiento.INSTANCE.getLigero();
    }

    public final CubicBezierEasing getLLEGAR() {
        return LLEGAR;
    }

    public final CubicBezierEasing getPASO() {
        return PASO;
    }

    public final CubicBezierEasing getPOSARSE() {
        return POSARSE;
    }
}
