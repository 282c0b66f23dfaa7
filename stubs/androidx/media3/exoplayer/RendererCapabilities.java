// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public interface RendererCapabilities {
    int ADAPTIVE_SEAMLESS = 0b10 << 3;
    int ADAPTIVE_NOT_SEAMLESS = 0b01 << 3;
    int ADAPTIVE_NOT_SUPPORTED = 0;
    int TUNNELING_SUPPORTED = 0b1 << 5;
    int TUNNELING_NOT_SUPPORTED = 0;
    int HARDWARE_ACCELERATION_SUPPORTED = 0b1 << 6;
    int HARDWARE_ACCELERATION_NOT_SUPPORTED = 0;

    static int create(int formatSupport) { return create(formatSupport, ADAPTIVE_NOT_SUPPORTED, TUNNELING_NOT_SUPPORTED, HARDWARE_ACCELERATION_NOT_SUPPORTED); }

    static int create(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareAccelerationSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAccelerationSupport;
    }

    static int getFormatSupport(int supportFlags) { return supportFlags & 0b111; }

    String getName();
    int getTrackType();
    int supportsFormat(Format format) throws ExoPlaybackException;
    /**
     * Has a default returning ADAPTIVE_NOT_SUPPORTED in this stub, unlike media3, where
     * implementers must supply this method.
     */
    default int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException { return ADAPTIVE_NOT_SUPPORTED; }
}
