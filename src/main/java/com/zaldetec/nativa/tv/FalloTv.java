package com.zaldetec.nativa.tv;

/** Fallo genérico de TV. */
public class FalloTv extends Exception {
    /**
     * Non-final so that more specific TV failures such as FalloRedTv can extend it.
     */
    public FalloTv(String mensaje) {
        super(mensaje);
    }
}
