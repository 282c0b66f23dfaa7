// Stand-in for the Google Cast SDK (play-services-cast), which no registry here serves: a plain stand-in with only the members the app calls.
package com.google.android.gms.cast;

import android.os.Bundle;
import java.net.InetAddress;

/** Un Chromecast de la red, tal como lo deja la ruta en sus extras. */
public final class CastDevice {
    public static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private final String id;
    private final String nombre;
    private final InetAddress direccion;

    public CastDevice(String id, String nombre, InetAddress direccion) {
        this.id = id;
        this.nombre = nombre;
        this.direccion = direccion;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) return null;
        Object o = extras.get(EXTRA);
        return o instanceof CastDevice ? (CastDevice) o : null;
    }

    public String getDeviceId() { return id; }
    public String getFriendlyName() { return nombre; }
    public InetAddress getInetAddress() { return direccion; }
}
