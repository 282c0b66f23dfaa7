package com.zaldetec.nativa.usenet;

/** Falta un artículo en el servidor. */
public final class FaltaArticulo extends Exception {
    /**
     * Not an ErrorUsenet, so ErrorUsenet handlers do not catch it.
     */
    public FaltaArticulo() {
        super("falta un artículo");
    }
}
