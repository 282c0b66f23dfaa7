// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor.text;

import androidx.media3.common.text.Cue;
import java.util.List;

public interface Subtitle {
    int getNextEventTimeIndex(long timeUs);
    int getEventTimeCount();
    long getEventTime(int index);
    List<Cue> getCues(long timeUs);
}
