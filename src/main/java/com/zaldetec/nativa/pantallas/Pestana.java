package com.zaldetec.nativa.pantallas;

import androidx.compose.ui.graphics.vector.ImageVector;

/**
 * Immutable tab descriptor holding a key, a visible label and an icon, all required to be non-null
 * by the constructor.
 */
public final class Pestana {

    private final String clave;

    private final ImageVector icono;

    private final String rotulo;
    public static final int $stable = 0;

    public Pestana(String clave, String rotulo, ImageVector icono) {
        clave.getClass();
        rotulo.getClass();
        icono.getClass();
        this.clave = clave;
        this.rotulo = rotulo;
        this.icono = icono;
    }

    public final String getClave() {
        return this.clave;
    }

    public final ImageVector getIcono() {
        return this.icono;
    }

    public final String getRotulo() {
        return this.rotulo;
    }
}
