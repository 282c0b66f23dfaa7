/*
 * Keeps one-shot integer counts keyed by string: poner stores a count under a key and tomar
 * removes it while reading it. Each stored count can be read at most once, and a missing key
 * yields 0.
 */
package com.zaldetec.nativa.pantallas;

import java.util.HashMap;

public final class DesdeLaFila {
    public static final int $stable;

    public static final DesdeLaFila INSTANCE = new DesdeLaFila();

    private static final HashMap<String, Integer> cuantas;

    static {
        $stable = 8;
        cuantas = new HashMap();
    }

    private DesdeLaFila() {
    }

    public static void poner(String clave, int cantidad) {
        cuantas.put(clave, Integer.valueOf(cantidad));
    }

    public static int tomar(String clave) {
        Integer remove = cuantas.remove(clave);
        return remove != null ? remove.intValue() : 0;
    }
}
