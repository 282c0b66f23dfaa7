/*
 * Mutable holder for counts of channels, lines and unsupported entries, each starting at zero;
 * callers fill it through the setters and read it back through the getters.
 */
package com.zaldetec.nativa.tv;

public final class CuentaM3u {
    private int canales;
    private int lineas;
    private int noAdmitidos;

    public final int getCanales() {
        return canales;
    }

    public final int getLineas() {
        return lineas;
    }

    public final int getNoAdmitidos() {
        return noAdmitidos;
    }

    public final void setCanales(int value) {
        canales = value;
    }

    public final void setLineas(int value) {
        lineas = value;
    }

    public final void setNoAdmitidos(int value) {
        noAdmitidos = value;
    }
}
