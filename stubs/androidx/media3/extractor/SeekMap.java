// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

public interface SeekMap {
    final class SeekPoints {
        public final SeekPoint first;
        public final SeekPoint second;

        public SeekPoints(SeekPoint point) { this(point, point); }

        public SeekPoints(SeekPoint first, SeekPoint second) {
            this.first = first;
            this.second = second;
        }
    }

    class Unseekable implements SeekMap {
        private final long durationUs;
        private final SeekPoints startSeekPoints;

        public Unseekable(long durationUs) { this(durationUs, 0); }

        public Unseekable(long durationUs, long startPosition) {
            this.durationUs = durationUs;
            this.startSeekPoints = new SeekPoints(startPosition == 0 ? SeekPoint.START : new SeekPoint(0, startPosition));
        }

        @Override public boolean isSeekable() { return false; }
        @Override public long getDurationUs() { return durationUs; }
        @Override public SeekPoints getSeekPoints(long timeUs) { return startSeekPoints; }
    }

    boolean isSeekable();
    long getDurationUs();
    SeekPoints getSeekPoints(long timeUs);
}
