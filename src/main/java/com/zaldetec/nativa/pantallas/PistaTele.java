/*
 * Immutable track entry with a display text, a selected flag and a key. getEsAudio derives the
 * kind from the key.
 */
package com.zaldetec.nativa.pantallas;

import kotlin.text.StringsKt;

public final class PistaTele {
    public static final int $stable = 0;

    private final String clave;
    private final boolean puesta;

    private final String texto;

    public PistaTele(String texto, boolean puesta, String clave) {
        texto.getClass();
        clave.getClass();
        this.texto = texto;
        this.puesta = puesta;
        this.clave = clave;
    }

    public final String getClave() {
        return this.clave;
    }

    public final boolean getEsAudio() {
        // The prefix check is case-sensitive: "a:2" counts as audio, but "A:2" and "s:2" do not.
        return StringsKt.startsWith(this.clave, "a:", false);
    }

    public final boolean getPuesta() {
        return this.puesta;
    }

    public final String getTexto() {
        return this.texto;
    }
}
