package com.zaldetec.nativa.ui;

/** Unas `Medidas` junto con la escala que se les aplica. */
public final class MedidasEscaladas {
    /**
     * Both are fixed at construction. The scale is stored as given and not applied to the base
     * here.
     */
    private final Medidas base;
    private final float escala;

    public MedidasEscaladas(Medidas base, float escala) {
        this.base = base;
        this.escala = escala;
    }

    public final Medidas getBase() {
        return base;
    }

    public final float getEscala() {
        return escala;
    }
}
