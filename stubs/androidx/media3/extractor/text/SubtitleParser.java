// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;

public interface SubtitleParser {
    interface Factory {
        Factory UNSUPPORTED = new Factory() {
            @Override public boolean supportsFormat(Format format) { return false; }
            @Override public SubtitleParser create(Format format) { throw new IllegalStateException("This SubtitleParser.Factory doesn't support any formats."); }
        };

        boolean supportsFormat(Format format);
        SubtitleParser create(Format format);
    }

    default void reset() {}
}
