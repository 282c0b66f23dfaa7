package com.zaldetec.nativa.motor;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class ReglasReintento {
    public static final ReglasReintento INSTANCE = new ReglasReintento();

    private ReglasReintento() {
    }

    /** Espera antes de un intento: 2 s que se doblan a cada intento, con tope de 30 s. */
    public final long espera(int intento) {
        // Intento 1 waits 2000 ms, 2 waits 4000 and 4 waits 16000. From 5 on, 32000 is capped to
        // 30000. Zero or negative waits 2000.
        return Math.min(30000L, 2000L << RangesKt.coerceIn(intento - 1, 0, 4));
    }

    /** Si el fallo es exactamente uno de los HTTP 401, 403, 404 o 410. */
    public final boolean sinPermiso(Exception e) {
        String message;
        if (e != null) {
            message = e.getMessage();
        } else {
            message = null;
        }
        // A null exception or a null message never matches.
        if (message == null) {
            message = "";
        }
        List list = CollectionsKt.listOf(new String[]{"HTTP 401", "HTTP 403", "HTTP 404", "HTTP 410"});
        if (list.isEmpty()) {
            return false;
        }
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            // The message must match exactly, so "HTTP 404: Not Found" does not count.
            if (message.equals((String) iterator.next())) {
                return true;
            }
        }
        return false;
    }
}
