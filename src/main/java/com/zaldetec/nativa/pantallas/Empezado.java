/*
 * Immutable holder that pairs a QueVer and an Obra with a text, an optional progress value and a
 * key, exposed only through getters.
 */
package com.zaldetec.nativa.pantallas;

import com.zaldetec.nativa.catalogo.Obra;

public final class Empezado {
    private final String abajo;
    /**
     * The only field that may be null: the constructor checks every other argument but not this
     * one.
     */
    private final Float avance;

    private final String clave;

    private final Obra obra;

    private final QueVer queVer;
    public static final int $stable = 8;

    public Empezado(QueVer queVer, Obra obra, String abajo, Float avance, String clave) {
        // Each getClass call throws NullPointerException for a null argument before any field is
        // set.
        queVer.getClass();
        obra.getClass();
        abajo.getClass();
        clave.getClass();
        this.queVer = queVer;
        this.obra = obra;
        this.abajo = abajo;
        this.avance = avance;
        this.clave = clave;
    }

    public final String getAbajo() {
        return this.abajo;
    }

    public final Float getAvance() {
        return this.avance;
    }

    public final String getClave() {
        return this.clave;
    }

    public final Obra getObra() {
        return this.obra;
    }

    public final QueVer getQ() {
        return this.queVer;
    }
}
