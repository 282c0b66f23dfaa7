/*
 * Compares two Triple elements by their Integer first components, which gives an ascending order
 * when a list is sorted with it.
 */
package com.zaldetec.nativa.pantallas;

import java.util.Comparator;

import kotlin.Triple;
import kotlin.UnsignedKt;

public final class ReglasSeguir$listaDe$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return UnsignedKt.compareValues((Integer) ((Triple) t).getFirst(), (Integer) ((Triple) t2).getFirst());
    }
}
