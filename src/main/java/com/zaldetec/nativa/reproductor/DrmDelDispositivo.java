/*
 * Reports the device's Widevine security level and caches it in two volatile statics after the
 * first lookup, including when the answer is null.
 */
package com.zaldetec.nativa.reproductor;

import android.media.MediaDrm;
import android.os.Build;

import androidx.media3.common.C;

import java.util.UUID;

public final class DrmDelDispositivo {
    @org.jetbrains.annotations.NotNull
    public static final com.zaldetec.nativa.reproductor.DrmDelDispositivo INSTANCE = new DrmDelDispositivo();
    private static volatile boolean mirado;
    @org.jetbrains.annotations.Nullable
    private static volatile java.lang.String nivel;
    public static final int $stable = 8;
    
    private DrmDelDispositivo() {
        super();
    }
    
    @org.jetbrains.annotations.Nullable
    public final java.lang.String widevine() {
        // mirado is written after nivel, so a caller that sees true also sees the stored level.
        // Two simultaneous first calls may each query the DRM.
        if (mirado) {
            return nivel;
        }
        String encontrado = null;
        try {
            UUID uuid = C.WIDEVINE_UUID;
            if (MediaDrm.isCryptoSchemeSupported(uuid)) {
                MediaDrm drm = new MediaDrm(uuid);
                String propiedad;
                try {
                    propiedad = drm.getPropertyString("securityLevel");
                    // An empty property is reported as L3.
                    if (propiedad.length() == 0) {
                        propiedad = "L3";
                    }
                } finally {
                    // The MediaDrm is released whether or not the property read succeeds.
                    if (Build.VERSION.SDK_INT >= 28) {
                        drm.release();
                    } else {
                        drm.release();
                    }
                }
                encontrado = propiedad;
            }
        } catch (Throwable e) {
            // sin Widevine utilizable el nivel queda en null
        }
        nivel = encontrado;
        mirado = true;
        return nivel;
    }
}
