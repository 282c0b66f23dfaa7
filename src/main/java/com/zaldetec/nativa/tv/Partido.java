package com.zaldetec.nativa.tv;

/** Un programa deportivo de la guía con su deporte y el canal que lo emite. */
public final class Partido {
    /**
     * Immutable: all three fields are set once in the constructor and have no setters.
     */
    private final ProgramaGuia programa;

    private final String deporte;

    private final long canal;

    public Partido(ProgramaGuia programa, String deporte, long canal) {
        this.programa = programa;
        this.deporte = deporte;
        this.canal = canal;
    }

    public final long getCanal() {
        return this.canal;
    }

    /**
     * Returns the programa field under the name getP.
     */
    public final ProgramaGuia getP() {
        return this.programa;
    }

    public final String getDeporte() {
        return this.deporte;
    }
}
