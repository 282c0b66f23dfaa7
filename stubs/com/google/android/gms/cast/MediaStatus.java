// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

/** Lo que dice el receptor de lo que está reproduciendo. */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;
    private final MediaInfo info;
    private final int estado;
    private final int motivo;
    private final long posicion;
    private final long[] activas;

    public MediaStatus(MediaInfo info, int playerState, int idleReason, long streamPosition, long[] activeTrackIds) {
        this.info = info;
        this.estado = playerState;
        this.motivo = idleReason;
        this.posicion = streamPosition;
        this.activas = activeTrackIds;
    }

    public MediaInfo getMediaInfo() { return info; }
    public int getPlayerState() { return estado; }
    public int getIdleReason() { return motivo; }
    public long getStreamPosition() { return posicion; }
    public long[] getActiveTrackIds() { return activas; }
}
