// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    private MediaInfo info;
    private Boolean autoplay = true;
    private long desde;
    private long[] activas;

    private MediaLoadRequestData() {}

    public MediaInfo getMediaInfo() { return info; }
    public Boolean getAutoplay() { return autoplay; }
    public long getCurrentTime() { return desde; }
    public long[] getActiveTrackIds() { return activas; }

    public static final class Builder {
        private final MediaLoadRequestData d = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo v) { d.info = v; return this; }
        public Builder setAutoplay(Boolean v) { d.autoplay = v; return this; }
        public Builder setCurrentTime(long v) { d.desde = v; return this; }
        public Builder setActiveTrackIds(long[] v) { d.activas = v; return this; }
        public MediaLoadRequestData build() { return d; }
    }
}
