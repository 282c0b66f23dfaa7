// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor.text;

import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.decoder.DecoderOutputBuffer;
import java.util.List;

public abstract class SubtitleOutputBuffer extends DecoderOutputBuffer implements Subtitle {
    private Subtitle subtitle;
    private long subsampleOffsetUs;

    public void setContent(long timeUs, Subtitle subtitle, long subsampleOffsetUs) {
        this.timeUs = timeUs;
        this.subtitle = subtitle;
        this.subsampleOffsetUs = subsampleOffsetUs == Format.OFFSET_SAMPLE_RELATIVE ? timeUs : subsampleOffsetUs;
    }

    @Override public int getEventTimeCount() { return subtitle.getEventTimeCount(); }
    @Override public long getEventTime(int index) { return subtitle.getEventTime(index) + subsampleOffsetUs; }
    @Override public int getNextEventTimeIndex(long timeUs) { return subtitle.getNextEventTimeIndex(timeUs - subsampleOffsetUs); }
    @Override public List<Cue> getCues(long timeUs) { return subtitle.getCues(timeUs - subsampleOffsetUs); }

    @Override
    public void clear() {
        super.clear();
        subtitle = null;
    }
}
