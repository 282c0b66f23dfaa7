// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

public final class MediaTrack {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int SUBTYPE_SUBTITLES = 1;
    private final long id;
    private final int tipo;
    private String contenido;
    private String tipoContenido;
    private int subtipo;
    private String nombre;
    private String idioma;

    private MediaTrack(long id, int tipo) {
        this.id = id;
        this.tipo = tipo;
    }

    public long getId() { return id; }
    public int getType() { return tipo; }
    public String getContentId() { return contenido; }
    public String getContentType() { return tipoContenido; }
    public int getSubtype() { return subtipo; }
    public String getName() { return nombre; }
    public String getLanguage() { return idioma; }

    public static final class Builder {
        private final MediaTrack t;

        /**
         * This stub accepts any track type, unlike the Cast SDK, which throws
         * IllegalArgumentException when the type is not a known track type.
         */
        public Builder(long trackId, int trackType) { t = new MediaTrack(trackId, trackType); }

        public Builder setContentId(String v) { t.contenido = v; return this; }
        public Builder setContentType(String v) { t.tipoContenido = v; return this; }
        public Builder setSubtype(int v) { t.subtipo = v; return this; }
        public Builder setName(String v) { t.nombre = v; return this; }
        public Builder setLanguage(String v) { t.idioma = v; return this; }
        public MediaTrack build() { return t; }
    }
}
