/*
 * Holds seven values set once in the constructor and only read back through getters: a method
 * name, a props byte array and five longs (desde, empaquetado, salidaTotal, saltar, largo).
 * Nothing here checks or derives them.
 */
package com.zaldetec.nativa.motor;

public final class Comprimido {

    private final String metodo;
    private final byte[] props;
    private final long desde;
    private final long empaquetado;
    private final long salidaTotal;
    private final long saltar;
    private final long largo;

    public Comprimido(String metodo, byte[] props, long desde, long empaquetado, long salidaTotal, long saltar, long largo) {
        this.metodo = metodo;
        // The array passed in is stored as is, and getProps returns that same array, so a caller
        // that changes it changes what every later reader sees.
        this.props = props;
        this.desde = desde;
        this.empaquetado = empaquetado;
        this.salidaTotal = salidaTotal;
        this.saltar = saltar;
        this.largo = largo;
    }

    public final long getDesde() {
        return this.desde;
    }

    public final long getEmpaquetado() {
        return this.empaquetado;
    }

    public final long getLargo() {
        return this.largo;
    }

    public final String getMetodo() {
        return this.metodo;
    }

    public final byte[] getProps() {
        return this.props;
    }

    public final long getSalidaTotal() {
        return this.salidaTotal;
    }

    public final long getSaltar() {
        return this.saltar;
    }
}
