/*
 * Reacts to Cast session events for one video. When a session starts or resumes,
 * EnTeleBasica.cargarCuandoEste loads the file at posMs on the TV named by t. When a session fails
 * to start or ends, the local server is closed, route searching stops and the remote control is
 * closed. The other events are only logged.
 */
package com.zaldetec.nativa.pantallas

import android.app.Activity
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.zaldetec.nativa.ui.App

internal class EnviarSessionListener(
    private val app: App,
    private val titulo: String,
    private val fichero: String,
    private val posMs: Long,
    private val t: EnTeleBasica.TeleCast,
    private val ctx: Activity,
) : SessionManagerListener<CastSession> {

    override fun onSessionStarting(s: CastSession) {
        apuntar("Chromecast: empezando la sesión")
    }
    override fun onSessionStarted(s: CastSession, sessionId: String) {
        apuntar("Chromecast: sesión empezada")
        EnTeleBasica.cargarCuandoEste(app, s, titulo, fichero, posMs, t.nombre)
    }
    override fun onSessionStartFailed(s: CastSession, error: Int) {
        apuntar("Chromecast: la sesión no empieza (error $error)")
        app.avisar("${t.nombre} no ha aceptado el vídeo (error $error).", true)
        Retransmisor.cerrar()
        EnTeleBasica.dejarDeBuscar(ctx)
        MandoTele.cerrar(app)
    }
    override fun onSessionEnding(s: CastSession) {
        apuntar("Chromecast: acabando la sesión")
    }
    override fun onSessionEnded(s: CastSession, error: Int) {
        apuntar("Chromecast: fin en ${t.nombre}${ReglasEnvio.finDeCast(error)}")
        // Ending also drops the watcher and the subtitles, which a failed start does not release.
        EnTeleBasica.quitarVigia()
        EnTeleBasica.soltarSubs()
        Retransmisor.cerrar()
        EnTeleBasica.dejarDeBuscar(ctx)
        MandoTele.cerrar(app)
    }

    override fun onSessionResumed(s: CastSession, wasSuspended: Boolean) {
        apuntar("Chromecast: sesión seguida")
        // Resuming loads again with the posMs given at construction, so it does not follow any
        // later playback position.
        EnTeleBasica.cargarCuandoEste(app, s, titulo, fichero, posMs, t.nombre)
    }
    override fun onSessionResumeFailed(s: CastSession, error: Int) {
        // A failed resume is only logged, and unlike a failed start nothing is closed.
        apuntar("Chromecast: no se sigue la sesión (error $error)")
    }

    override fun onSessionResuming(s: CastSession, id: String) {
        apuntar("Chromecast: siguiendo la sesión")
    }
    override fun onSessionSuspended(s: CastSession, reason: Int) {
        apuntar("Chromecast: sesión suspendida ($reason)")
    }
}
