// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final String codecMimeType;
    public final CodecCapabilities capabilities;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;
    public final boolean secure;

    private MediaCodecInfo(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly, boolean vendor, boolean secure) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecMimeType = codecMimeType;
        this.capabilities = capabilities;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
        this.secure = secure;
    }

    public static MediaCodecInfo newInstance(String name, String mimeType, String codecMimeType, CodecCapabilities capabilities,
            boolean hardwareAccelerated, boolean softwareOnly, boolean vendor, boolean forceDisableAdaptive, boolean forceSecure) {
        // Ignores forceDisableAdaptive and takes secure from forceSecure alone, while media3 also
        // marks a codec secure when its capabilities support secure playback.
        return new MediaCodecInfo(name, mimeType, codecMimeType, capabilities, hardwareAccelerated, softwareOnly, vendor, forceSecure);
    }

    /** Si el descodificador acepta el formato: tipo y, en vídeo, tamaño. */
    public boolean isFormatSupported(Format format) {
        if (format.sampleMimeType != null && !format.sampleMimeType.equals(mimeType)
                && !(MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType) && mimeType.startsWith("video/"))) {
            return false;
        }
        // Checks only MIME type and video frame size, unlike media3, which also checks profile and
        // level.
        if (capabilities == null || format.width <= 0 || format.height <= 0) return true;
        android.media.MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
        return video == null || video.isSizeSupported(format.width, format.height);
    }

    @Override
    public String toString() { return name; }
}
