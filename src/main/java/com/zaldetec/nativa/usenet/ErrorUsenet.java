package com.zaldetec.nativa.usenet;

/** Error de la capa Usenet (servidor, artículo, descarga). */
public class ErrorUsenet extends Exception {
    /**
     * Not final; subtypes such as SinServidor are caught as ErrorUsenet.
     */
    public ErrorUsenet(String msg) {
        super(msg);
    }
}
