package com.zaldetec.nativa.pantallas;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.internal.cast.zzai;

import java.util.ArrayList;
import java.util.List;

public final class OpcionesCast {
    public static final int $stable = 0;

    /**
     * Returns null, not an empty list. context is only checked for null.
     */
    public List<zzai> getAdditionalSessionProviders(Context context) {
        context.getClass();
        return null;
    }

    public CastOptions getCastOptions(Context context) {
        context.getClass();
        // CastOptions.zzc must already be set. If it is null, this throws before any options are
        // built.
        CastMediaOptions medios = CastOptions.zzc;
        if (medios == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        return new CastOptions("CC1AD845", new ArrayList<>(), false, new LaunchOptions(), true, medios, true,
                0.05000000074505806, false, false, false, new ArrayList<>(), true, false, CastOptions.zza,
                CastOptions.zzb, false, false);
    }
}
