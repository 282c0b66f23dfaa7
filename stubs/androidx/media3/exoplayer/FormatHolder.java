// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.exoplayer;

import androidx.media3.common.Format;

public final class FormatHolder {
    public Format format;

    public void clear() { format = null; }
}
