// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

import android.net.Uri;
import androidx.media3.extractor.text.SubtitleParser;
import java.util.List;
import java.util.Map;

public interface ExtractorsFactory {
    ExtractorsFactory EMPTY = () -> new Extractor[0];

    default ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean textTrackTranscodingEnabled) { return this; }
    default ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) { return this; }
    default ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecsToParseWithinGopSampleDependencies) { return this; }
    Extractor[] createExtractors();
    default Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) { return createExtractors(); }
}
