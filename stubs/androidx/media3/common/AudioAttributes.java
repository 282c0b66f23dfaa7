// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

/**
 * Unlike media3's AudioAttributes, no equals or hashCode: instances with equal fields compare
 * unequal.
 */
public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new Builder().build();
    public final int contentType;
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType = 0;
        private int usage = C.USAGE_MEDIA;
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public AudioAttributes build() { return new AudioAttributes(contentType, usage); }
    }
}
