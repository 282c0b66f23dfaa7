// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.List;

/** La clase que la app declara en el manifiesto para dar sus opciones de Cast. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
