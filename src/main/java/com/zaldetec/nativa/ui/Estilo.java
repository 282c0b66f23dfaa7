package com.zaldetec.nativa.ui;

/** Estilos de botón. */
public enum Estilo {
    /**
     * Declaration order sets ordinal(). Reordering changes any stored or compared ordinal.
     */
    BLANCO, CONTORNO, NORMAL, ROSA, TENUE,
    ICONO, REDONDO, MARCA
}
