package com.zaldetec.nativa.tv;

/** Fallo de red al cargar datos de TV. */
public final class FalloRedTv extends FalloTv {
    /**
     * Extends FalloTv, so catching FalloTv also catches these network failures.
     */
    public FalloRedTv(String mensaje) {
        super(mensaje);
    }
}
