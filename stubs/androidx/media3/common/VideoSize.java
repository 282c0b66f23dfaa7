// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) { this(width, height, 1f); }

    public VideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof VideoSize)) return false;
        VideoSize v = (VideoSize) o;
        return width == v.width && height == v.height && pixelWidthHeightRatio == v.pixelWidthHeightRatio;
    }

    @Override public int hashCode() { return (width * 31 + height) * 31 + Float.floatToIntBits(pixelWidthHeightRatio); }
}
