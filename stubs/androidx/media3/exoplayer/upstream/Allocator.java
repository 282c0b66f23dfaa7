// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer.upstream;

public interface Allocator {
    int getTotalBytesAllocated();
    int getIndividualAllocationLength();
}
