/*
 * Sends a live channel to a Chromecast by opening a local HLS bridge through PuenteCanal,
 * selecting the Cast route and loading the bridge's URL into the connected session. The object
 * returned by control then drives whatever Cast session is current, so it only acts after enviar
 * has connected one. Every failure path after the bridge opens closes it with
 * PuenteCanal.cerrar(), and so does parar. The test channel and audio track come from system
 * properties, and only when pruebasPermitidas() is true.
 */
package com.zaldetec.nativa.pantallas

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.zaldetec.nativa.pruebasPermitidas
import com.zaldetec.nativa.tv.AbrirCanal
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Un canal en directo a un Chromecast: por el puente HLS de este móvil y con su mando. */
object EnTeleCanal {
    /**
     * Reads an Android system property through reflection; an empty value or any error gives null.
     */
    private fun propiedad(nombre: String): String? = if (!pruebasPermitidas()) null else try {
        (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, nombre) as? String)?.ifEmpty { null }
    } catch (_: Throwable) { null }

    /** El canal de prueba (propiedad debug.playerstream.canal), si se permiten pruebas. */
    fun dePrueba(): AbrirCanal? = propiedad("debug.playerstream.canal")?.let { AbrirCanal(it, emptyMap()) }

    /** La pista de audio de prueba (propiedad debug.playerstream.canal_audio). */
    fun audioDePrueba(): Int? = propiedad("debug.playerstream.canal_audio")?.toIntOrNull()

    /**
     * Null when there is no activity or CastContext throws, so callers treat both like "no
     * session".
     */
    private fun sesion(app: App): CastSession? = app.actividad?.let {
        try { CastContext.getSharedInstance(it).sessionManager.currentCastSession } catch (_: Exception) { null }
    }

    /** Abre el puente del canal, elige la ruta del Chromecast y le carga el canal. */
    suspend fun enviar(app: App, cast: EnTeleBasica.TeleCast, abierto: AbrirCanal, nombreCanal: String, idAudio: Int) {
        val act = app.actividad ?: return
        val envio = PuenteCanal.nuevoEnvio()
        // The bridge is opened off the main thread; a null result means the channel could not be
        // served.
        val listo = withContext(Dispatchers.IO) { PuenteCanal.abrir(act, abierto.url, abierto.cabeceras, idAudio, envio) }
        if (listo == null) {
            app.avisar("${cast.nombre} no puede abrir este canal.", true)
            return
        }
        val mr = MediaRouter.getInstance(act)
        (mr.routes.firstOrNull { it.id == cast.ruta.id } ?: cast.ruta).select()
        var s: CastSession? = null
        // Polls up to 40 times, 250 ms apart (about 10 s), for a connected session.
        for (vuelta in 1..40) {
            s = sesion(app)?.takeIf { it.isConnected }
            if (s != null) break
            delay(250)
        }
        val c = s?.remoteMediaClient
        if (c == null) {
            app.avisar("${cast.nombre} no aparece ahora en la red.", true)
            // Closes the bridge so it does not keep serving with no receiver.
            PuenteCanal.cerrar()
            return
        }
        val metadatos = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply { putString(MediaMetadata.KEY_TITLE, nombreCanal) }
        // The bridge URL is loaded as a live HLS playlist.
        val info = MediaInfo.Builder(listo.url).setStreamType(MediaInfo.STREAM_TYPE_LIVE)
            .setContentType("application/x-mpegurl").setMetadata(metadatos).build()
        apuntar("Chromecast: canal $nombreCanal a ${cast.nombre}${if (listo.fmp4) " (fMP4)" else ""}")
        // Only failure is handled here; it closes the bridge and the remote control.
        c.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build()).setResultCallback { r ->
            if (!r.status.isSuccess) {
                app.avisar("${cast.nombre} no puede abrir este canal.", true)
                PuenteCanal.cerrar()
                MandoTele.cerrar(app)
            }
        }
    }

    /** El mando de un canal en el Chromecast: en directo, sin posición. */
    fun control(app: App): ControlTele = object : ControlTele {
        private fun cliente() = sesion(app)?.remoteMediaClient
        override suspend fun seguir() { withContext(Dispatchers.Main) { cliente()?.play() } }
        override suspend fun pausar() { withContext(Dispatchers.Main) { cliente()?.pause() } }
        override suspend fun pausado() = withContext(Dispatchers.Main) { cliente()?.isPaused == true }
        // Live stream: seeking does nothing and no position is reported.
        override suspend fun ir(posicion: Long) {}
        override suspend fun estado(): Pair<Long, Long>? = null
        override fun enDirecto() = true
        override fun sinPosicion() = true
        override suspend fun volumen() = withContext(Dispatchers.Main) { sesion(app)?.volume }
        override suspend fun ponerVolumen(nivel: Double) { withContext(Dispatchers.Main) { sesion(app)?.setVolume(nivel) } }
        override suspend fun parar() {
            withContext(Dispatchers.Main) {
                PuenteCanal.cerrar()
                // Ending the session with true also stops playback on the receiver; errors are
                // ignored.
                app.actividad?.let { runCatching { CastContext.getSharedInstance(it).sessionManager.endCurrentSession(true) } }
            }
        }
    }
}
