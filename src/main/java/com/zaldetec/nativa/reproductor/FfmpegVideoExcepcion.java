/*
 * Decoder error carrying only a message. A cause is attached afterwards with initCause, as in
 * createUnexpectedDecodeException.
 */
package com.zaldetec.nativa.reproductor;

import androidx.media3.decoder.DecoderException;

@androidx.annotation.OptIn(markerClass = androidx.media3.common.util.UnstableApi.class)
public final class FfmpegVideoExcepcion extends DecoderException {
    public static final int $stable = 8;
    
    public FfmpegVideoExcepcion(@org.jetbrains.annotations.NotNull
    java.lang.String mensaje) {
        super(mensaje);
    }
}
