// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unlike media3's Format, no equals or hashCode is defined here, so two formats with identical
 * fields are unequal and hash by identity.
 */
public final class Format {
    public static final int NO_VALUE = -1;
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int averageBitrate;
    public final int peakBitrate;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final int cryptoType;

    /**
     * Each field is copied as given. Media3 instead normalizes the language code and turns a
     * rotation or pixel ratio of NO_VALUE into 0 and 1.
     */
    private Format(Builder b) {
        id = b.id;
        label = b.label;
        language = b.language;
        selectionFlags = b.selectionFlags;
        roleFlags = b.roleFlags;
        averageBitrate = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
        codecs = b.codecs;
        containerMimeType = b.containerMimeType;
        sampleMimeType = b.sampleMimeType;
        maxInputSize = b.maxInputSize;
        initializationData = b.initializationData == null ? Collections.<byte[]>emptyList() : b.initializationData;
        subsampleOffsetUs = b.subsampleOffsetUs;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        rotationDegrees = b.rotationDegrees;
        pixelWidthHeightRatio = b.pixelWidthHeightRatio;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
        pcmEncoding = b.pcmEncoding;
        cryptoType = b.cryptoType;
    }

    public Builder buildUpon() { return new Builder(this); }

    public Format copyWithCryptoType(int cryptoType) { return buildUpon().setCryptoType(cryptoType).build(); }

    public boolean initializationDataEquals(Format other) {
        if (initializationData.size() != other.initializationData.size()) return false;
        for (int i = 0; i < initializationData.size(); i++) {
            if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs
                + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", " + frameRate + "], ["
                + channelCount + ", " + sampleRate + "])";
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private int selectionFlags;
        private int roleFlags;
        private int averageBitrate = NO_VALUE;
        private int peakBitrate = NO_VALUE;
        private String codecs;
        private String containerMimeType;
        private String sampleMimeType;
        private int maxInputSize = NO_VALUE;
        private List<byte[]> initializationData;
        private long subsampleOffsetUs = OFFSET_SAMPLE_RELATIVE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private float frameRate = NO_VALUE;
        private int rotationDegrees;
        private float pixelWidthHeightRatio = 1f;
        private int channelCount = NO_VALUE;
        private int sampleRate = NO_VALUE;
        private int pcmEncoding = NO_VALUE;
        private int cryptoType = C.CRYPTO_TYPE_NONE;

        public Builder() {}

        private Builder(Format f) {
            id = f.id;
            label = f.label;
            language = f.language;
            selectionFlags = f.selectionFlags;
            roleFlags = f.roleFlags;
            averageBitrate = f.averageBitrate;
            peakBitrate = f.peakBitrate;
            codecs = f.codecs;
            containerMimeType = f.containerMimeType;
            sampleMimeType = f.sampleMimeType;
            maxInputSize = f.maxInputSize;
            initializationData = f.initializationData;
            subsampleOffsetUs = f.subsampleOffsetUs;
            width = f.width;
            height = f.height;
            frameRate = f.frameRate;
            rotationDegrees = f.rotationDegrees;
            pixelWidthHeightRatio = f.pixelWidthHeightRatio;
            channelCount = f.channelCount;
            sampleRate = f.sampleRate;
            pcmEncoding = f.pcmEncoding;
            cryptoType = f.cryptoType;
        }

        public Builder setId(String id) { this.id = id; return this; }
        public Builder setId(int id) { this.id = Integer.toString(id); return this; }
        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
        public Builder setRoleFlags(int roleFlags) { this.roleFlags = roleFlags; return this; }
        public Builder setAverageBitrate(int averageBitrate) { this.averageBitrate = averageBitrate; return this; }
        public Builder setPeakBitrate(int peakBitrate) { this.peakBitrate = peakBitrate; return this; }
        public Builder setCodecs(String codecs) { this.codecs = codecs; return this; }
        public Builder setContainerMimeType(String mimeType) { this.containerMimeType = mimeType; return this; }
        public Builder setSampleMimeType(String mimeType) { this.sampleMimeType = mimeType; return this; }
        public Builder setMaxInputSize(int maxInputSize) { this.maxInputSize = maxInputSize; return this; }
        public Builder setInitializationData(List<byte[]> data) { this.initializationData = data; return this; }
        public Builder setSubsampleOffsetUs(long offsetUs) { this.subsampleOffsetUs = offsetUs; return this; }
        public Builder setWidth(int width) { this.width = width; return this; }
        public Builder setHeight(int height) { this.height = height; return this; }
        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
        public Builder setRotationDegrees(int degrees) { this.rotationDegrees = degrees; return this; }
        public Builder setPixelWidthHeightRatio(float ratio) { this.pixelWidthHeightRatio = ratio; return this; }
        public Builder setChannelCount(int channelCount) { this.channelCount = channelCount; return this; }
        public Builder setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
        public Builder setPcmEncoding(int pcmEncoding) { this.pcmEncoding = pcmEncoding; return this; }
        public Builder setCryptoType(int cryptoType) { this.cryptoType = cryptoType; return this; }
        public Format build() { return new Format(this); }
    }
}
