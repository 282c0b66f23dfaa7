package com.zaldetec.nativa.reproductor;

import androidx.media3.common.Format;

import kotlin.ranges.RangesKt;

public final class FfmpegVideoKt {
    
    /**
     * Fotogramas de colchón según la resolución: los que caben en unos 200 MiB,
     * entre 8 y 30 (siempre 8 con el modo anterior).
     */
    public static final int fotogramasPorDelante(@org.jetbrains.annotations.NotNull
    Format formato) {
        int ancho = formato.width;
        if (ancho <= 0) {
            ancho = 1920;
        }
        int alto = formato.height;
        if (alto <= 0) {
            alto = 1080;
        }
        if (FfmpegVideo.INSTANCE.getAntes()) {
            return 8;
        }
        // Missing sizes count as 1920×1080. For 1080p, 209715200 / 6220800 = 33, which is capped
        // at 30. For 3840×2160 the result is 8. The long product avoids overflow.
        return RangesKt.coerceIn((int) (209715200L / ((long) ancho * alto * 3)), 8, 30);
    }
}
