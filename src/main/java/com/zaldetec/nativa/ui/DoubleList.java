package com.zaldetec.nativa.ui;

import java.util.Arrays;

/** Lista mínima de double sobre un arreglo que crece (sin boxear). */
public final class DoubleList {
    private int size;
    /**
     * Starts with room for 1024 and doubles when full: 1024, 2048, 4096.
     */
    private double[] values = new double[1024];

    public final void add(double x) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = x;
    }

    /**
     * This is the backing array itself. Only the first getSize() entries hold values.
     */
    public final double[] getA() {
        return values;
    }

    public final int getSize() {
        return size;
    }
}
