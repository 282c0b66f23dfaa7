// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);
    void endTracks();
    void seekMap(SeekMap seekMap);
}
