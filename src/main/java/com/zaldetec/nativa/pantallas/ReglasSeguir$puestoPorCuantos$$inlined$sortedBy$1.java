/*
 * Compares two Pair elements by their Integer first components, which gives an ascending order
 * when a list is sorted with it.
 */
package com.zaldetec.nativa.pantallas;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.UnsignedKt;

public final class ReglasSeguir$puestoPorCuantos$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return UnsignedKt.compareValues((Integer) ((Pair) t).getFirst(), (Integer) ((Pair) t2).getFirst());
    }
}
