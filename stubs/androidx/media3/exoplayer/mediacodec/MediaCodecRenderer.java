// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import java.util.List;

/**
 * Renderizador sobre MediaCodec. Aquí no se descodifica nada: dice qué formatos acepta el
 * dispositivo y pasa por los mismos pasos que el de media3 cuando cambia el formato.
 */
public abstract class MediaCodecRenderer extends BaseRenderer {
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final MediaCodecInfo codecInfo;
        public final String diagnosticInfo;

        public DecoderInitializationException(Format format, Throwable cause, boolean secureDecoderRequired,
                MediaCodecInfo codecInfo) {
            super("Decoder init failed: " + (codecInfo == null ? null : codecInfo.name) + ", " + format, cause);
            this.mimeType = format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
            this.diagnosticInfo = null;
        }
    }

    private final MediaCodecAdapter.Factory codecAdapterFactory;
    private final MediaCodecSelector mediaCodecSelector;
    private final boolean enableDecoderFallback;
    private MediaCodecInfo codecInfo;
    private Format inputFormat;

    public MediaCodecRenderer(int trackType, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, float assumedMinimumCodecOperatingRate) {
        // assumedMinimumCodecOperatingRate is dropped here, while media3 keeps it for setting the
        // codec operating rate.
        super(trackType);
        this.codecAdapterFactory = codecAdapterFactory;
        this.mediaCodecSelector = mediaCodecSelector;
        this.enableDecoderFallback = enableDecoderFallback;
    }

    @Override
    public final int supportsFormat(Format format) throws ExoPlaybackException {
        try {
            return supportsFormat(mediaCodecSelector, format);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            // Passes C.INDEX_UNSET as the renderer index, where media3 reports the renderer's own
            // index.
            throw ExoPlaybackException.createForRenderer(e, getName(), C.INDEX_UNSET, format,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED);
        }
    }

    protected abstract int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
            throws MediaCodecUtil.DecoderQueryException;

    protected abstract List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format,
            boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException;

    /** Apunta el nuevo formato y el descodificador que le tocaría. */
    protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        Format viejo = inputFormat;
        inputFormat = formatHolder.format;
        try {
            // Unlike media3, no codec is set up or reused: this only records the format and the
            // first listed decoder, never asks for a secure one, and always reports
            // REUSE_RESULT_NO.
            List<MediaCodecInfo> posibles = getDecoderInfos(mediaCodecSelector, inputFormat, false);
            codecInfo = posibles.isEmpty() ? null : posibles.get(0);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            throw ExoPlaybackException.createForRenderer(e, getName(), C.INDEX_UNSET, inputFormat,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED);
        }
        String nombre = codecInfo == null ? "" : codecInfo.name;
        return new DecoderReuseEvaluation(nombre, viejo, inputFormat, DecoderReuseEvaluation.REUSE_RESULT_NO,
                DecoderReuseEvaluation.DISCARD_REASON_REUSE_NOT_IMPLEMENTED);
    }

    protected void onQueueInputBuffer(DecoderInputBuffer buffer) throws ExoPlaybackException {}

    protected final MediaCodecInfo getCodecInfo() { return codecInfo; }
    protected final MediaCodecAdapter.Factory getCodecAdapterFactory() { return codecAdapterFactory; }
    protected final boolean isDecoderFallbackEnabled() { return enableDecoderFallback; }

    /** Cómo de bien se lleva el formato con los descodificadores hallados. */
    protected final int soporteCon(MediaCodecSelector selector, Format format) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> posibles = getDecoderInfos(selector, format, false);
        if (posibles.isEmpty()) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE);
        return RendererCapabilities.create(posibles.get(0).isFormatSupported(format)
                ? C.FORMAT_HANDLED : C.FORMAT_EXCEEDS_CAPABILITIES);
    }

    /**
     * No decoding happens and isReady stays false, unlike media3, which feeds and drains the codec
     * here.
     */
    @Override public void render(long positionUs, long elapsedRealtimeUs) {}
    @Override public boolean isReady() { return false; }
    @Override public boolean isEnded() { return false; }
}
