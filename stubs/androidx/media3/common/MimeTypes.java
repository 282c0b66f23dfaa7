// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {}
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MATROSKA = "video/x-matroska";
    public static final String VIDEO_H263 = "video/3gpp";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_VP8 = "video/x-vnd.on2.vp8";
    public static final String VIDEO_VP9 = "video/x-vnd.on2.vp9";
    public static final String VIDEO_AV1 = "video/av01";
    public static final String VIDEO_MP4V = "video/mp4v-es";
    public static final String VIDEO_MPEG = "video/mpeg";
    public static final String VIDEO_MPEG2 = "video/mpeg2";
    public static final String VIDEO_VC1 = "video/wvc1";
    public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
    public static final String AUDIO_MP4 = "audio/mp4";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_MPEG_L2 = "audio/mpeg-L2";
    public static final String AUDIO_RAW = "audio/raw";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_E_AC3_JOC = "audio/eac3-joc";
    public static final String AUDIO_AC4 = "audio/ac4";
    public static final String AUDIO_TRUEHD = "audio/true-hd";
    public static final String AUDIO_DTS = "audio/vnd.dts";
    public static final String AUDIO_DTS_HD = "audio/vnd.dts.hd";
    public static final String AUDIO_DTS_EXPRESS = "audio/vnd.dts.hd;profile=lbr";
    public static final String AUDIO_VORBIS = "audio/vorbis";
    public static final String AUDIO_OPUS = "audio/opus";
    public static final String AUDIO_FLAC = "audio/flac";
    public static final String AUDIO_ALAC = "audio/alac";
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_PGS = "application/pgs";
    public static final String APPLICATION_VOBSUB = "application/vobsub";
    public static final String APPLICATION_DVBSUBS = "application/dvbsubs";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

    /** Pone en minúsculas y cambia los alias conocidos por el tipo que usa media3. */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) return null;
        String tipo = mimeType.toLowerCase(Locale.ROOT);
        switch (tipo) {
            case "audio/x-flac": return AUDIO_FLAC;
            case "audio/mp3": return AUDIO_MPEG;
            case "audio/x-wav": return "audio/wav";
            default: return tipo;
        }
    }

    public static boolean isAudio(String mimeType) { return "audio".equals(topLevel(mimeType)); }
    public static boolean isVideo(String mimeType) { return "video".equals(topLevel(mimeType)); }
    /**
     * Media3 also counts caption types such as CEA-608, CEA-708 and tx3g as text. Those give false
     * here.
     */
    public static boolean isText(String mimeType) {
        return "text".equals(topLevel(mimeType)) || APPLICATION_SUBRIP.equals(mimeType)
                || APPLICATION_TTML.equals(mimeType) || APPLICATION_PGS.equals(mimeType)
                || APPLICATION_VOBSUB.equals(mimeType) || APPLICATION_DVBSUBS.equals(mimeType);
    }

    /**
     * Image and metadata types give TRACK_TYPE_UNKNOWN here, while media3 maps them to
     * TRACK_TYPE_IMAGE and TRACK_TYPE_METADATA.
     */
    public static int getTrackType(String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (isAudio(mimeType)) return C.TRACK_TYPE_AUDIO;
        if (isVideo(mimeType)) return C.TRACK_TYPE_VIDEO;
        if (isText(mimeType)) return C.TRACK_TYPE_TEXT;
        return C.TRACK_TYPE_UNKNOWN;
    }

    private static String topLevel(String mimeType) {
        if (mimeType == null) return null;
        int i = mimeType.indexOf('/');
        return i == -1 ? null : mimeType.substring(0, i);
    }
}
