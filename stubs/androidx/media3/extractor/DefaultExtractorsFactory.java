// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

import android.net.Uri;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import java.util.List;
import java.util.Map;

/** Aquí solo hay extractor de Matroska. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
    private SubtitleParser.Factory subtitleParserFactory = SubtitleParser.Factory.UNSUPPORTED;
    private boolean textTrackTranscodingEnabled = true;

    @Override
    public synchronized DefaultExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        this.subtitleParserFactory = factory;
        return this;
    }

    @Override
    public synchronized DefaultExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        this.textTrackTranscodingEnabled = enabled;
        return this;
    }

    @Override
    public synchronized Extractor[] createExtractors() {
        int flags = textTrackTranscodingEnabled ? 0 : MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA;
        return new Extractor[] {new MatroskaExtractor(subtitleParserFactory, flags)};
    }

    @Override
    public synchronized Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        // Ignores the URI and response headers, unlike media3, which uses them to put the
        // likeliest extractor first.
        return createExtractors();
    }
}
