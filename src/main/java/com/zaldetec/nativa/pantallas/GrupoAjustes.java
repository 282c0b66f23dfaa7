/*
 * Immutable settings group made of a name, an icon and a list of keys. The constructor rejects
 * null for any of them, and it stores the list as passed, without copying it.
 */
package com.zaldetec.nativa.pantallas;

import androidx.compose.ui.graphics.vector.ImageVector;

import java.util.List;

public final class GrupoAjustes {

    private final List<String> claves;

    private final ImageVector icono;

    private final String nombre;
    public static final int $stable = 8;

    public GrupoAjustes(String nombre, ImageVector icono, List<String> claves) {
        nombre.getClass();
        icono.getClass();
        claves.getClass();
        this.nombre = nombre;
        this.icono = icono;
        this.claves = claves;
    }

    public final List<String> getClaves() {
        return this.claves;
    }

    public final ImageVector getIcono() {
        return this.icono;
    }

    public final String getNombre() {
        return this.nombre;
    }
}
