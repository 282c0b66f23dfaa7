// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.decoder.DecoderException;

public final class FfmpegDecoderException extends DecoderException {
    public FfmpegDecoderException(String message) { super(message); }
    public FfmpegDecoderException(String message, Throwable cause) { super(message, cause); }
}
