// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.android.gms.tasks.Task;
import java.util.concurrent.Executor;

/** El punto de entrada de Cast: lee las opciones de la clase que dice el manifiesto. */
public final class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext unico;
    private final SessionManager sesiones = new SessionManager();
    private final CastOptions opciones;

    private CastContext(CastOptions opciones) { this.opciones = opciones; }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (unico == null) unico = new CastContext(leerOpciones(context.getApplicationContext()));
        return unico;
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        return new Task<>(getSharedInstance(context));
    }

    private static CastOptions leerOpciones(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            String clase = md == null ? null : md.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (clase == null) return new CastOptions.Builder().build();
            OptionsProvider p = (OptionsProvider) Class.forName(clase).getDeclaredConstructor().newInstance();
            return p.getCastOptions(ctx);
        } catch (Exception e) {
            throw new IllegalStateException("Cast: no se pueden leer las opciones", e);
        }
    }

    public CastOptions getCastOptions() { return opciones; }
    public SessionManager getSessionManager() { return sesiones; }

    public int getCastState() {
        return sesiones.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }
}
