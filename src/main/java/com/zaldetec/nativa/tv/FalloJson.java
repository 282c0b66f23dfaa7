package com.zaldetec.nativa.tv;

/** Error al interpretar un JSON. */
public final class FalloJson extends Exception {
    /**
     * Not a FalloTv, so handlers catching FalloTv do not catch it.
     */
    public FalloJson(String mensaje) {
        super(mensaje);
    }
}
