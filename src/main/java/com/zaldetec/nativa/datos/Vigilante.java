package com.zaldetec.nativa.datos;

import com.zaldetec.nativa.ui.Delante;

/**
 * El vigilante de la app: un [Vigia] sobre el flujo de [Delante], con sus tiempos.
 */
public final class Vigilante extends Vigia {
    public static final int A_LA_VEZ = 4;
    public static final long CADUCA = 180000L;
    public static final long HOLGURA = 2000L;
    public static final long LATIDO = 30000L;
    public static final long MARGEN = 1500L;
    public static final long PRUEBA_SIN_RED = 600000L;
    public static final long TIC = 30000L;
    public static final long TOPE = 900000L;

    public static final Vigilante INSTANCE = new Vigilante();

    /**
     * There is only one instance. The constructor hands the Delante flow to Vigia and leaves the
     * other arguments at their defaults.
     */
    private Vigilante() {
        super(null, null, Delante.INSTANCE.getFlujo(), 0L, 0L, 0L, 59, null);
    }
}
