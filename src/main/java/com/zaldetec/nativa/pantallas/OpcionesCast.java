/*
 * Supplies Cast framework options: a fixed receiver application id and no additional session
 * providers, signalled by returning null.
 */
package com.zaldetec.nativa.pantallas;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public final class OpcionesCast implements OptionsProvider {
    public static final int $stable = 0;

    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        context.getClass();
        return null;
    }

    public CastOptions getCastOptions(Context context) {
        context.getClass();
        return new CastOptions.Builder().setReceiverApplicationId("CC1AD845").build();
    }
}
