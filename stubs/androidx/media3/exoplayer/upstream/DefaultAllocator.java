// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.upstream;

/** Lleva la cuenta de la memoria del colchón (aquí no se reserva ninguna). */
public final class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;
    private int allocatedCount;

    public DefaultAllocator() { this(true, 64 * 1024); }

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void reset() { allocatedCount = 0; }

    @Override
    public synchronized int getTotalBytesAllocated() { return allocatedCount * individualAllocationSize; }

    @Override
    public int getIndividualAllocationLength() { return individualAllocationSize; }
}
