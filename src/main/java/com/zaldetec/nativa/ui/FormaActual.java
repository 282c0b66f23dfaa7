package com.zaldetec.nativa.ui;

/** Si la ventana actual tiene forma de móvil; volátil para leerse desde
 *  cualquier hilo. */
public final class FormaActual {
    /**
     * False until setMovil is called. Volatile makes writes visible across threads, but gives no
     * atomic update.
     */
    public static volatile boolean movil;
    public static final FormaActual INSTANCE = new FormaActual();

    private FormaActual() {}

    public final boolean getMovil() {
        return movil;
    }

    public final void setMovil(boolean movil) {
        FormaActual.movil = movil;
    }
}
