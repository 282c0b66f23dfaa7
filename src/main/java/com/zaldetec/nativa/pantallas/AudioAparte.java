package com.zaldetec.nativa.pantallas;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function2;

/**
 * converts pieces of compressed audio to AAC; `sal` gets the 90 kHz time and the ADTS bytes.
 */
public interface AudioAparte {

    /** mete un trozo de audio (AC-3/E-AC-3/MP3) con su tiempo en 90 kHz; sale por `sal`
        en AAC (ADTS) */
    void pes(long ticks90k, @NonNull byte[] carga, @NonNull Function2<? super Long, ? super byte[], kotlin.Unit> sal);
    /** tras un salto o un corte: suelta lo que estaba a medias y empieza de cero */
    void reiniciar();
    void cerrar();
}
