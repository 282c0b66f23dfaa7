package com.zaldetec.nativa.tv;

/** Utilidades de la guía de programación. */
public final class Guia {
    /** Horas hacia adelante que cubre la guía. */
    public static final int HORAS = 48;

    public static final Guia INSTANCE = new Guia();

    private Guia() {
    }

    /** Un programa vale si aún no terminó y empieza dentro de las próximas {@link #HORAS} horas. */
    public final boolean vale(long ini, long fin, long ahora) {
        // Times are in seconds. With ahora=1000, a program is valid if it ends after 1000 and
        // starts before 173800 (48*3600=172800).
        return fin > ahora && ini < ahora + (long) (Guia.HORAS * 3600);
    }
}
