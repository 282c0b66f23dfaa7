// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    private final String contenido;
    private int tipoFlujo = STREAM_TYPE_BUFFERED;
    private String tipoContenido;
    private MediaMetadata metadatos;
    private List<MediaTrack> pistas;
    private long duracion = -1;

    private MediaInfo(String contenido) { this.contenido = contenido; }

    public String getContentId() { return contenido; }
    public int getStreamType() { return tipoFlujo; }
    public String getContentType() { return tipoContenido; }
    public MediaMetadata getMetadata() { return metadatos; }
    public List<MediaTrack> getMediaTracks() { return pistas; }
    public long getStreamDuration() { return duracion; }

    public static final class Builder {
        private final MediaInfo m;

        public Builder(String contentId) { m = new MediaInfo(contentId); }

        /**
         * Any int is stored here, unlike the Cast SDK, whose setter throws
         * IllegalArgumentException for a value that is not a stream type constant.
         */
        public Builder setStreamType(int v) { m.tipoFlujo = v; return this; }
        public Builder setContentType(String v) { m.tipoContenido = v; return this; }
        public Builder setMetadata(MediaMetadata v) { m.metadatos = v; return this; }
        public Builder setMediaTracks(List<MediaTrack> v) { m.pistas = v; return this; }
        public Builder setStreamDuration(long v) { m.duracion = v; return this; }
        public MediaInfo build() { return m; }
    }
}
