// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/** Sesión con un Chromecast: su cliente de medios y su volumen. */
public final class CastSession extends Session {
    private final CastDevice dispositivo;
    private final RemoteMediaClient cliente = new RemoteMediaClient();
    private double volumen = 1.0;

    public CastSession(CastDevice dispositivo) { this.dispositivo = dispositivo; }

    public CastDevice getCastDevice() { return dispositivo; }
    public RemoteMediaClient getRemoteMediaClient() { return cliente; }
    public double getVolume() { return volumen; }
    public void setVolume(double v) { volumen = Math.max(0.0, Math.min(1.0, v)); }
}
