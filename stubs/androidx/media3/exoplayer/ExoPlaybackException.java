// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;
    public final String rendererName;
    public final int rendererIndex;
    public final Format rendererFormat;

    private ExoPlaybackException(int type, Throwable cause, String message, int errorCode, String rendererName,
            int rendererIndex, Format rendererFormat) {
        super(message, cause, errorCode);
        this.type = type;
        this.rendererName = rendererName;
        this.rendererIndex = rendererIndex;
        this.rendererFormat = rendererFormat;
    }

    public static ExoPlaybackException createForSource(java.io.IOException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, "Source error", errorCode, null, -1, null);
    }

    /**
     * Renderer errors here carry no format-support level, recoverability flag or media period,
     * which media3 renderer errors also hold and print in their message.
     */
    public static ExoPlaybackException createForRenderer(Throwable cause, String rendererName, int rendererIndex,
            Format rendererFormat, int errorCode) {
        return new ExoPlaybackException(TYPE_RENDERER, cause, rendererName + " error, index=" + rendererIndex
                + ", format=" + rendererFormat, errorCode, rendererName, rendererIndex, rendererFormat);
    }

    public static ExoPlaybackException createForUnexpected(RuntimeException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_UNEXPECTED, cause, "Unexpected runtime error", errorCode, null, -1, null);
    }
}
