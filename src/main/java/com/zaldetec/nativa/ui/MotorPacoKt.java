/*
 * Unchecked helpers that each read one entry from a map or list and cast it to a list, a map or a
 * double. A value of the wrong type throws ClassCastException, and a missing key makes num throw
 * NullPointerException.
 */
package com.zaldetec.nativa.ui;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class MotorPacoKt {
    static final List<Object> lista(Map<String, ? extends Object> map, String clave) {
        return (List<Object>) map.get(clave);
    }

    static final double n(List<? extends Object> list, int indice) {
        return ((Number) list.get(indice)).doubleValue();
    }

    static final double num(Map<String, ? extends Object> map, String clave) {
        return ((Number) map.get(clave)).doubleValue();
    }

    static final Map<String, Object> obj(Map<String, ? extends Object> map, String clave) {
        return (Map<String, Object>) map.get(clave);
    }
}
