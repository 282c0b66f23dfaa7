package com.zaldetec.nativa.catalogo;

import kotlin.coroutines.Continuation;

public interface Fuente {
    boolean getHayMas();

    Object mas(int i, Continuation continuation);

    /**
     * false unless an implementation reports an error.
     */
    default boolean getFallo() {
        return false;
    }

    /** Número de títulos de la fuente, o 0 cuando no se conoce. */
    default int getTotal() {
        return 0;
    }

    final class DefaultImpls {}
}
