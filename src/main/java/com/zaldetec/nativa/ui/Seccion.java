/*
 * Immutable value that pairs a navigation key and label with its ImageVector icon and the Vista it
 * opens. The fields are set once in the constructor and only read through getters, with no null
 * checks.
 */
package com.zaldetec.nativa.ui;

import androidx.compose.ui.graphics.vector.ImageVector;

/** Una sección de la navegación: clave, rótulo, icono y vista. */
public final class Seccion {
    private final String clave;
    private final String rotulo;
    private final ImageVector icono;
    private final Vista vista;

    public Seccion(String clave, String rotulo, ImageVector icono, Vista vista) {
        this.clave = clave;
        this.rotulo = rotulo;
        this.icono = icono;
        this.vista = vista;
    }

    public final String getClave() {
        return clave;
    }

    public final ImageVector getIcono() {
        return icono;
    }

    public final String getRotulo() {
        return rotulo;
    }

    public final Vista getVista() {
        return vista;
    }
}
