/*
 * Holds two nullable strings, clave and id, in static fields shared by the whole process. The
 * INSTANCE getters and setters read and write those same fields, so every caller sees the same
 * value.
 */
package com.zaldetec.nativa.pantallas;

import androidx.annotation.Nullable;

public final class DesdeColeccion {
    public static final int $stable = 8;
    public static final DesdeColeccion INSTANCE = new DesdeColeccion();
    @Nullable
    public static String clave;
    @Nullable
    public static String id;

    private DesdeColeccion() {}

    @Nullable
    public final String getClave() {
        return clave;
    }

    public final void setClave(@Nullable String str) {
        clave = str;
    }

    @Nullable
    public final String getId() {
        return id;
    }

    public final void setId(@Nullable String str) {
        id = str;
    }
}
