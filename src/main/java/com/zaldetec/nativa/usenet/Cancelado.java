package com.zaldetec.nativa.usenet;

/** Se canceló la descarga. */
public final class Cancelado extends Exception {
    /**
     * Not an ErrorUsenet, so catching ErrorUsenet does not catch a cancellation.
     */
    public Cancelado() {
        super("cancelado");
    }
}
