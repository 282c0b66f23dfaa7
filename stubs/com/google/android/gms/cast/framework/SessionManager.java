// Stand-in for the Google Cast framework (play-services-cast-framework), which no registry here serves: a plain stand-in with only the members the app calls; it finds no device, so no session ever starts.
package com.google.android.gms.cast.framework;

import java.util.concurrent.CopyOnWriteArrayList;

/** Lleva la sesión actual y avisa a los oyentes cuando empieza o acaba. */
public final class SessionManager {
    private final CopyOnWriteArrayList<SessionManagerListener<CastSession>> oyentes = new CopyOnWriteArrayList<>();
    private CastSession actual;

    public CastSession getCurrentCastSession() { return actual; }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> clase) {
        oyentes.addIfAbsent((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> clase) {
        oyentes.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession s = actual;
        if (s == null) return;
        for (SessionManagerListener<CastSession> o : oyentes) o.onSessionEnding(s);
        actual = null;
        s.conectada = false;
        for (SessionManagerListener<CastSession> o : oyentes) o.onSessionEnded(s, 0);
    }
}
