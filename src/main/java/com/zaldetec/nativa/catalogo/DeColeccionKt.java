package com.zaldetec.nativa.catalogo;

import java.util.Locale;

import kotlin.UnsignedKt;

public final class DeColeccionKt {

    /**
     * Compares by the same key that valorDeOrden picks for the field.
     */
    static final int comparar(Obra obra, Obra obra2, String campo) {
        Comparable valorDeOrden = valorDeOrden(obra, campo);
        Comparable valorDeOrden2 = valorDeOrden(obra2, campo);
        return UnsignedKt.compareValues(valorDeOrden, valorDeOrden2);
    }

    public static final Comparable<?> valorDeOrden(Obra obra, String campo) {
        switch (campo) {
            case "fecha":
                return obra.getFecha();
            case "nota":
                return obra.getNota();
            case "titulo":
                String titulo = obra.getTitulo();
                // Locale.ROOT keeps title order case-insensitive and the same on every device
                // locale.
                String lowerCase = titulo.toLowerCase(Locale.ROOT);
                return lowerCase;
            case "votos":
                return obra.getVotos();
            // Any unknown field sorts by popularity.
            default:
                return obra.getPopularidad();
        }
    }
}
