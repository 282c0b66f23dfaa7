// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) { super("Failed to query underlying media codecs", cause); }
    }

    /** Los descodificadores del sistema para el tipo, los de hardware primero. */
    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        // Queries the system list on every call with no cache, unlike media3, which caches decoder
        // lists per MIME type and flags.
        List<MediaCodecInfo> hallados = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String tipo : info.getSupportedTypes()) {
                    if (!tipo.equalsIgnoreCase(mimeType)) continue;
                    android.media.MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(tipo);
                    boolean seguro = cap.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                    boolean tunel = cap.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                    if ((secure && !seguro) || (tunneling && !tunel)) continue;
                    hallados.add(MediaCodecInfo.newInstance(info.getName(), mimeType, tipo, cap, info.isHardwareAccelerated(),
                            info.isSoftwareOnly(), info.isVendor(), false, secure));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        Collections.sort(hallados, (a, b) -> Boolean.compare(b.hardwareAccelerated, a.hardwareAccelerated));
        return Collections.unmodifiableList(hallados);
    }
}
