// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

public abstract class Session {
    protected boolean conectada;

    public boolean isConnected() { return conectada; }
}
