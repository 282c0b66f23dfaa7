// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common.util;

import android.os.Build;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

public final class Util {
    private Util() {}
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE_DEBUG_INFO = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + SDK_INT;

    public static Format getPcmFormat(int pcmEncoding, int channels, int sampleRate) {
        return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setChannelCount(channels)
                .setSampleRate(sampleRate).setPcmEncoding(pcmEncoding).build();
    }

    public static long usToMs(long timeUs) { return androidx.media3.common.C.usToMs(timeUs); }
    public static long msToUs(long timeMs) { return androidx.media3.common.C.msToUs(timeMs); }
}
