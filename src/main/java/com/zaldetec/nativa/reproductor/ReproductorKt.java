/*
 * Shared constants: the log tag, which matches the tag DescodificadorFfmpeg passes directly to
 * Log, and two user-facing Spanish error messages.
 */
package com.zaldetec.nativa.reproductor;

public final class ReproductorKt {
    
    public static final java.lang.String ETIQUETA = "PlayerStream";
    public static final java.lang.String NO_PUEDE_LENTO = "Este dispositivo no puede con este vídeo: descodificado por programa va a saltos. Elige otro enlace (mejor en 1080p).";
    public static final java.lang.String NO_PUEDE_4K = "Este dispositivo no puede con este vídeo en 4K: haría falta descodificarlo por programa y no iría fluido. Elige otro enlace (mejor en 1080p).";
}
