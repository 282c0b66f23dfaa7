// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

public class DecoderException extends Exception {
    public DecoderException(String message) { super(message); }
    public DecoderException(Throwable cause) { super(cause); }
    public DecoderException(String message, Throwable cause) { super(message, cause); }
}
