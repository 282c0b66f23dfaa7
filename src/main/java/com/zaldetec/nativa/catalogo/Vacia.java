/*
 * Placeholder source with one shared instance that always reports nothing more and returns an
 * empty list from mas, whatever n is asked for.
 */
package com.zaldetec.nativa.catalogo;

import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;

/** Fuente de relleno: sin obras y sin más. */
public final class Vacia implements Fuente {
    public static final int $stable = 0;

    public static final Vacia INSTANCE = new Vacia();

    private Vacia() {
    }

    @Override
    public boolean getHayMas() {
        return hayMas;
    }

    @Override
    public Object mas(int n, Continuation continuation) {
        return EmptyList.INSTANCE;
    }

    private static final boolean hayMas = false;
}
