// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.decoder;

import androidx.media3.common.C;

public abstract class Buffer {
    private int flags;

    public void clear() { flags = 0; }
    public final boolean isEndOfStream() { return getFlag(C.BUFFER_FLAG_END_OF_STREAM); }
    public final boolean isKeyFrame() { return getFlag(C.BUFFER_FLAG_KEY_FRAME); }
    public final boolean isFirstSample() { return getFlag(C.BUFFER_FLAG_FIRST_SAMPLE); }
    public final void setFlags(int flags) { this.flags = flags; }
    public final void addFlag(int flag) { flags |= flag; }
    public final void clearFlag(int flag) { flags &= ~flag; }
    protected final boolean getFlag(int flag) { return (flags & flag) == flag; }
}
