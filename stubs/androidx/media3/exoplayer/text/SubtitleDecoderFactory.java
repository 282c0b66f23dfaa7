// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.text;

import androidx.media3.common.Format;
import androidx.media3.extractor.text.SubtitleDecoder;

public interface SubtitleDecoderFactory {
    /** Sin descodificadores de subtítulos de media3 aquí: no acepta ninguno. */
    SubtitleDecoderFactory DEFAULT = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) { return false; }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            throw new IllegalArgumentException("Attempted to create decoder for unsupported MIME type: " + format.sampleMimeType);
        }
    };

    boolean supportsFormat(Format format);
    SubtitleDecoder createDecoder(Format format);
}
