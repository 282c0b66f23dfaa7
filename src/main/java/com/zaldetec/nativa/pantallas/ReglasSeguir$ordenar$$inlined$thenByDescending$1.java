/*
 * Adds a descending tie-break to another comparator. When the wrapped comparator reports a tie,
 * pairs are ordered by the first number that ReglasSeguir.capDe returns for each pair's String
 * first component.
 */
package com.zaldetec.nativa.pantallas;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.UnsignedKt;

public final class ReglasSeguir$ordenar$$inlined$thenByDescending$1<T> implements Comparator {
    final Comparator $this_thenByDescending;

    public ReglasSeguir$ordenar$$inlined$thenByDescending$1(Comparator comparator) {
        this.$this_thenByDescending = comparator;
    }

    @Override
    public final int compare(Object t, Object t2) {
        int compare = this.$this_thenByDescending.compare(t, t2);
        // The wrapped comparator takes priority, and the capDe lookup runs only when it returns
        // zero.
        if (compare != 0) {
            return compare;
        }
        ReglasSeguir reglasSeguir = ReglasSeguir.INSTANCE;
        Pair capDe = reglasSeguir.capDe((String) ((Pair) t2).getFirst());
        Integer num = null;
        Integer valueOf = capDe != null ? Integer.valueOf(((Number) capDe.getFirst()).intValue()) : null;
        // A null capDe result counts as -1, so such pairs come after every pair whose value is
        // non-negative.
        if (valueOf == null) {
            valueOf = -1;
        }
        Pair capDe2 = reglasSeguir.capDe((String) ((Pair) t).getFirst());
        if (capDe2 != null) {
            num = Integer.valueOf(((Number) capDe2.getFirst()).intValue());
        }
        if (num == null) {
            num = -1;
        }
        // t2's value is compared first, which gives the descending order.
        return UnsignedKt.compareValues(valueOf, num);
    }
}
