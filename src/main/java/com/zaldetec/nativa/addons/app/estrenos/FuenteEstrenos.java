package com.zaldetec.nativa.addons.app.estrenos;

import java.time.LocalDate;

import kotlin.coroutines.Continuation;

public interface FuenteEstrenos {
    /** Identificador de la fuente. */
    String getId();
    String getNombre();
    /** false: la fuente no se puede usar con la configuración actual. */
    boolean disponible();
    /** Estrenos de la fuente entre "desde" y "hasta". */
    Object traer(String tipo, LocalDate desde, LocalDate hasta, boolean refrescar, Continuation continuation);
}
