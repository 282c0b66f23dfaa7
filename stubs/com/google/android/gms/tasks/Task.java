// Stand-in for Google Play services (play-services-base), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.tasks;

/** Tarea ya acabada con su resultado. */
public final class Task<T> {
    private final T resultado;

    public Task(T resultado) { this.resultado = resultado; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(resultado);
        return this;
    }
}
