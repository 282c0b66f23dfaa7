package com.zaldetec.nativa.ui;

import java.util.Arrays;

/** Lista mínima de int sobre un arreglo que crece (sin boxear). */
public final class IntList {
    private int size;
    /**
     * Starts with room for 16 and doubles when full: 16, 32, 64.
     */
    private int[] values = new int[16];

    public final void add(int x) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = x;
    }

    /**
     * This is the backing array itself. Only the first getSize() entries are valid.
     */
    public final int[] getA() {
        return values;
    }

    public final int getSize() {
        return size;
    }
}
