// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor.text;

import androidx.media3.decoder.DecoderException;

public class SubtitleDecoderException extends DecoderException {
    public SubtitleDecoderException(String message) { super(message); }
    public SubtitleDecoderException(Throwable cause) { super(cause); }
    public SubtitleDecoderException(String message, Throwable cause) { super(message, cause); }
}
