// Stand-in for Google Play services (play-services-base), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.common.api;

/** Resultado de una petición: código y mensaje; 0 es éxito. */
public final class Status implements Result {
    private final int codigo;
    private final String mensaje;

    public Status(int statusCode, String statusMessage) {
        this.codigo = statusCode;
        this.mensaje = statusMessage;
    }

    public int getStatusCode() { return codigo; }
    public String getStatusMessage() { return mensaje; }
    public boolean isSuccess() { return codigo <= 0; }
    @Override public Status getStatus() { return this; }
}
