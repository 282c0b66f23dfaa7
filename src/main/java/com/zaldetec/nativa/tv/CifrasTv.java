/*
 * Keeps a key handler tecla and a tomada flag in static volatile fields, so every caller of the
 * singleton's getters and setters, from any thread, sees the latest value written.
 */
package com.zaldetec.nativa.tv;

import kotlin.jvm.functions.Function1;

public final class CifrasTv {
    public static volatile Function1<Integer, Boolean> tecla;
    public static volatile boolean tomada;

    public static final CifrasTv INSTANCE = new CifrasTv();

    private CifrasTv() {
    }

    public final Function1<Integer, Boolean> getTecla() {
        return tecla;
    }

    public final boolean getTomada() {
        return tomada;
    }

    public final void setTecla(Function1<Integer, Boolean> value) {
        tecla = value;
    }

    public final void setTomada(boolean value) {
        tomada = value;
    }
}
