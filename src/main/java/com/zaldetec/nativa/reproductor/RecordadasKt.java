package com.zaldetec.nativa.reproductor;

import kotlin.text.Regex;

public final class RecordadasKt {
    
    /**
     * Reconoce por el nombre las pistas de subtítulos forzados.
     */
    @org.jetbrains.annotations.NotNull
    static final Regex FORZADOS_FUERA = new Regex("(?i)\\b(forzados?|forced)\\b");
}
