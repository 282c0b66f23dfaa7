/*
 * Compares Pair elements in descending order of a key that the supplied function computes from
 * each pair's second component.
 */
package com.zaldetec.nativa.pantallas;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function1;

public final class ReglasSeguir$ordenar$$inlined$compareByDescending$1<T> implements Comparator {
    /**
     * Key extractor applied to each pair's second component; the keys it returns must be
     * Comparable with one another.
     */
    final Function1 $cuando$inlined;

    public ReglasSeguir$ordenar$$inlined$compareByDescending$1(Function1 function1) {
        this.$cuando$inlined = function1;
    }

    @Override
    public final int compare(Object t, Object t2) {
        Function1 function1 = this.$cuando$inlined;
        // t2 is passed before t, which reverses the comparison so that larger keys come first.
        return UnsignedKt.compareValues((Comparable) function1.invoke(((Pair) t2).getSecond()), (Comparable) function1.invoke(((Pair) t).getSecond()));
    }
}
