/*
 * Comparator over Integer positions that gives each value n a key and orders the values by that
 * key, highest first. The key is p - n, or Integer.MAX_VALUE when n >= delante + p, so positions
 * at or beyond that limit sort ahead of all others.
 */
package com.zaldetec.nativa.motor;

import java.util.Comparator;

import kotlin.UnsignedKt;

public final class MotorNativo$podar$$inlined$sortedByDescending$1<T> implements Comparator {
    final int $p$inlined;
    final int $delante$inlined;

    public MotorNativo$podar$$inlined$sortedByDescending$1(int i, int i2) {
        this.$p$inlined = i;
        this.$delante$inlined = i2;
    }

    @Override
    public final int compare(Object t, Object t2) {
        int i = this.$p$inlined;
        Integer num = (Integer) t2;
        // The keys are compared as (t2, t), which reverses the order. Example: with p=10 and
        // delante=5, the value 15 gets MAX_VALUE, 3 gets 7 and 12 gets -2, giving the order 15, 3,
        // 12.
        Integer num2 = num.intValue() >= this.$delante$inlined + i ? Integer.MAX_VALUE : i - num.intValue();
        int i2 = this.$p$inlined;
        Integer num3 = (Integer) t;
        return UnsignedKt.compareValues(num2, num3.intValue() < this.$delante$inlined + i2 ? i2 - num3.intValue() : Integer.MAX_VALUE);
    }
}
