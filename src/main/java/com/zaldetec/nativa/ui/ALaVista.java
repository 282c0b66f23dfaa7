package com.zaldetec.nativa.ui;

/** Interruptor global: mientras está activo, los nodos de AsomoNode que
 *  quedan fuera de su ventana desplazable no dibujan su contenido. */
public final class ALaVista {
    public static final ALaVista INSTANCE = new ALaVista();
    /**
     * Volatile, so a change made on any thread is seen by the next draw. Starts active.
     */
    public static volatile boolean activo = true;

    private ALaVista() {}

    public final boolean getActivo() {
        return activo;
    }

    public final void setActivo(boolean activo) {
        ALaVista.activo = activo;
    }
}
