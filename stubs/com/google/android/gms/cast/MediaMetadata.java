// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final int tipo;
    private final Map<String, String> textos = new HashMap<>();

    public MediaMetadata(int mediaType) { this.tipo = mediaType; }

    public int getMediaType() { return tipo; }
    public void putString(String key, String value) { textos.put(key, value); }
    public String getString(String key) { return textos.get(key); }
}
