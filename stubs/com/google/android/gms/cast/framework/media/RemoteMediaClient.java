// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; with no receiver behind it, every request answers that it failed.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.concurrent.CopyOnWriteArrayList;

/** El mando de lo que reproduce el receptor. */
public class RemoteMediaClient {
    /** CastStatusCodes.FAILED: el receptor no ha contestado. */
    public static final int FALLO = 2100;

    public interface MediaChannelResult extends Result {}

    public abstract static class Callback {
        public void onStatusUpdated() {}
    }

    private final CopyOnWriteArrayList<Callback> oyentes = new CopyOnWriteArrayList<>();
    /**
     * Never set here, unlike a receiver-fed client: status and info stay null, positions 0,
     * isPaused false, and no Callback ever fires.
     */
    private MediaStatus estado;

    public MediaStatus getMediaStatus() { return estado; }
    public MediaInfo getMediaInfo() { return estado == null ? null : estado.getMediaInfo(); }
    public long getStreamDuration() { MediaInfo i = getMediaInfo(); return i == null ? 0 : i.getStreamDuration(); }
    public long getApproximateStreamPosition() { return estado == null ? 0 : estado.getStreamPosition(); }
    public boolean isPaused() { return estado != null && estado.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED; }

    public void registerCallback(Callback cb) { oyentes.addIfAbsent(cb); }
    public void unregisterCallback(Callback cb) { oyentes.remove(cb); }

    /**
     * Every request fails at once with code 2100 and never reaches a receiver.
     */
    private PendingResult<MediaChannelResult> sinReceptor() {
        Status s = new Status(FALLO, "sin receptor");
        return new PendingResult<MediaChannelResult>(() -> s);
    }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData datos) { return sinReceptor(); }
    public PendingResult<MediaChannelResult> requestStatus() { return sinReceptor(); }
    public PendingResult<MediaChannelResult> seek(MediaSeekOptions opciones) { return sinReceptor(); }
    public PendingResult<MediaChannelResult> pause() { return sinReceptor(); }
    public PendingResult<MediaChannelResult> play() { return sinReceptor(); }
    public PendingResult<MediaChannelResult> stop() { return sinReceptor(); }
    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] ids) { return sinReceptor(); }
}
