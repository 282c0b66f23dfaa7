// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

/** Lo que se sabe de lo que se reproduce: una ventana o ninguna. */
public class Timeline {
    public static final Timeline EMPTY = new Timeline(0, C.TIME_UNSET, false, false);
    private final int windowCount;
    public final long durationUs;
    public final boolean isDynamic;
    public final boolean isSeekable;

    public Timeline(int windowCount, long durationUs, boolean isDynamic, boolean isSeekable) {
        this.windowCount = windowCount;
        this.durationUs = durationUs;
        this.isDynamic = isDynamic;
        this.isSeekable = isSeekable;
    }

    public final boolean isEmpty() { return windowCount == 0; }
    public int getWindowCount() { return windowCount; }
    public int getPeriodCount() { return windowCount; }
}
