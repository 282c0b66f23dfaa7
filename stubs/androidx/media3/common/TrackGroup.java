// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: only the members the app calls.
package androidx.media3.common;

public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) { this("", formats); }

    /**
     * An empty formats array is accepted here, unlike media3, which throws
     * IllegalArgumentException.
     */
    public TrackGroup(String id, Format... formats) {
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        int t = MimeTypes.getTrackType(formats.length > 0 ? formats[0].sampleMimeType : null);
        if (t == C.TRACK_TYPE_UNKNOWN && formats.length > 0) t = MimeTypes.getTrackType(formats[0].containerMimeType);
        this.type = t;
    }

    public Format getFormat(int index) { return formats[index]; }

    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) if (formats[i] == format) return i;
        return C.INDEX_UNSET;
    }
}
