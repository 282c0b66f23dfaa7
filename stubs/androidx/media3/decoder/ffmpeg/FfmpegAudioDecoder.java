// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

/** Descodificador de audio de la extensión de ffmpeg; sin la biblioteca nativa no se crea. */
final class FfmpegAudioDecoder extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, FfmpegDecoderException> {
    private final Format format;

    FfmpegAudioDecoder(Format format, int numInputBuffers, int numOutputBuffers, int initialInputBufferSize,
            boolean outputFloat) throws FfmpegDecoderException {
        super(new DecoderInputBuffer[numInputBuffers], new SimpleDecoderOutputBuffer[numOutputBuffers]);
        // FfmpegLibrary.isAvailable is always false in these stubs, so construction always throws
        // after the superclass has made its buffers, and decode is never reached.
        if (!FfmpegLibrary.isAvailable()) throw new FfmpegDecoderException("Failed to load decoder native libraries.");
        this.format = format;
        setInitialInputBufferSize(initialInputBufferSize);
    }

    @Override
    public String getName() { return "ffmpeg"; }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    protected SimpleDecoderOutputBuffer createOutputBuffer() { return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer); }

    @Override
    protected FfmpegDecoderException createUnexpectedDecodeException(Throwable error) {
        return new FfmpegDecoderException("Unexpected decode error", error);
    }

    @Override
    protected FfmpegDecoderException decode(DecoderInputBuffer inputBuffer, SimpleDecoderOutputBuffer outputBuffer, boolean reset) {
        return new FfmpegDecoderException("Failed to load decoder native libraries.");
    }

    public int getChannelCount() { return format.channelCount; }
    public int getSampleRate() { return format.sampleRate; }
    /**
     * The outputFloat argument is ignored and 16-bit PCM is always reported; media3 reports float
     * encoding when float output was asked for.
     */
    public int getEncoding() { return C.ENCODING_PCM_16BIT; }
}
