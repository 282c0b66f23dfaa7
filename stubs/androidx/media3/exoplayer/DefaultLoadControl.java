// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/** Colchón de carga: sigue cargando hasta 50 s y arranca con 2,5 s (5 s tras un parón). */
public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2_500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;
    public static final int DEFAULT_TARGET_BUFFER_BYTES = 32 * 1024 * 1024;

    private final DefaultAllocator allocator;

    public DefaultLoadControl() { this(new DefaultAllocator()); }

    public DefaultLoadControl(DefaultAllocator allocator) { this.allocator = allocator; }

    @Override
    public Allocator getAllocator() { return allocator; }

    @Override
    public boolean shouldContinueLoading(Parameters p) {
        return p.bufferedDurationUs < DEFAULT_MAX_BUFFER_MS * 1000L
                && allocator.getTotalBytesAllocated() < DEFAULT_TARGET_BUFFER_BYTES;
    }

    @Override
    public boolean shouldStartPlayback(Parameters p) {
        long minimoUs = (p.rebuffering ? DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS : DEFAULT_BUFFER_FOR_PLAYBACK_MS) * 1000L;
        return p.bufferedDurationUs >= minimoUs || allocator.getTotalBytesAllocated() >= DEFAULT_TARGET_BUFFER_BYTES;
    }

    @Override
    public void onStopped() { allocator.reset(); }

    @Override
    public void onReleased() { allocator.reset(); }
}
