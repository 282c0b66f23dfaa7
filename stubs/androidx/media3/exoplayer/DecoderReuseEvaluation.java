// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class DecoderReuseEvaluation {
    public static final int REUSE_RESULT_NO = 0;
    public static final int REUSE_RESULT_YES_WITH_FLUSH = 1;
    public static final int REUSE_RESULT_YES_WITH_RECONFIGURATION = 2;
    public static final int REUSE_RESULT_YES_WITHOUT_RECONFIGURATION = 3;
    public static final int DISCARD_REASON_REUSE_NOT_IMPLEMENTED = 1;
    public static final int DISCARD_REASON_MIME_TYPE_CHANGED = 1 << 3;
    public static final int DISCARD_REASON_INITIALIZATION_DATA_CHANGED = 1 << 5;

    public final String decoderName;
    public final Format oldFormat;
    public final Format newFormat;
    public final int result;
    public final int discardReasons;

    /**
     * No checks, unlike media3, which rejects an empty name, null formats, and discard reasons
     * alongside a reuse result.
     */
    public DecoderReuseEvaluation(String decoderName, Format oldFormat, Format newFormat, int result, int discardReasons) {
        this.decoderName = decoderName;
        this.oldFormat = oldFormat;
        this.newFormat = newFormat;
        this.result = result;
        this.discardReasons = discardReasons;
    }
}
