package com.zaldetec.nativa.usenet;

/** No hay servidor por el que tirar. */
public final class SinServidor extends ErrorUsenet {
    public SinServidor(String msg) {
        super(msg);
    }
}
