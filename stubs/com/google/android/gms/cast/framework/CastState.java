// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

public final class CastState {
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {}
}
