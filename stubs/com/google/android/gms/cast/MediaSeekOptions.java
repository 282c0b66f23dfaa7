// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

public final class MediaSeekOptions {
    private final long posicion;

    private MediaSeekOptions(long posicion) { this.posicion = posicion; }

    public long getPosition() { return posicion; }

    public static final class Builder {
        private long posicion;

        public Builder setPosition(long v) { posicion = v; return this; }
        public MediaSeekOptions build() { return new MediaSeekOptions(posicion); }
    }
}
