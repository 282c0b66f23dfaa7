// Stand-in for Google Play services (play-services-base), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.common.api;

/** Resultado ya resuelto: quien pone el callback lo recibe en el acto. */
public class PendingResult<R extends Result> {
    private final R resultado;

    public PendingResult(R resultado) { this.resultado = resultado; }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(resultado);
    }
}
