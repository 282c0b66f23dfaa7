package com.zaldetec.nativa.pantallas

import android.os.SystemClock
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Mando del Chromecast para la emisión básica: todo lo que toca la sesión de Cast va en el hilo principal.
internal class ControlCastTele(private val app: App) : ControlTele {
    @Volatile private var reanudadoEn = 0L
    @Volatile private var terminado = false
    @Volatile private var pedidoEstado = 0L
    private var oido: RemoteMediaClient? = null
    private val ctxApp = app.actividad?.applicationContext

    private fun cliente(): CastSession? {
        // If the activity is gone, this falls back to the context captured at construction.
        val ctx = app.actividad?.applicationContext ?: ctxApp ?: return null
        return try { CastContext.getSharedInstance(ctx)?.sessionManager?.currentCastSession } catch (_: Exception) { null }
    }

    // Todo lo que toca el cliente de Cast va en el hilo principal.
    private suspend fun <T> enPrincipal(f: () -> T): T =
        withContext(Dispatchers.Main) { f() }

    // Oye los avisos del receptor para saber si la tele ha terminado y contar los parones.
    private val oyente = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val mc = oido ?: return
            val ms = mc.mediaStatus ?: return
            // Once set, this flag stays true until reanudar clears it.
            if (ReglasEnvio.castTerminado(ms.playerState, ms.idleReason)) terminado = true
            EnTeleBasica.contarParon(ms.playerState, ms.streamPosition)
        }
    }

    // Engancha el oyente al cliente actual (una sola vez por cliente).
    private fun oir(c: RemoteMediaClient?) {
        // The identity check stops double registration. The old client is unregistered first so
        // its callbacks stop arriving.
        if (c == null || c === oido) return
        oido?.let { try { it.unregisterCallback(oyente) } catch (_: Exception) {} }
        oido = c
        try { c.registerCallback(oyente) } catch (_: Exception) {}
    }

    override suspend fun acabado(): Boolean = enPrincipal {
        val mc = cliente()?.remoteMediaClient
        oir(mc)
        val ms = mc?.mediaStatus
        // A missing media status also counts as finished.
        terminado || ms == null || ReglasEnvio.castTerminado(ms.playerState, ms.idleReason) || ReglasEnvio.castSinVideo(ms.playerState, ms.idleReason)
    }

    override suspend fun estado(): Pair<Long, Long>? = enPrincipal {
        val c = cliente() ?: return@enPrincipal null
        // Engancha el oyente y pide estado fresco como mucho cada 5 s.
        val mc = c.remoteMediaClient ?: return@enPrincipal null
        oir(mc)
        val ahora = SystemClock.elapsedRealtime()
        // pedidoEstado starts at 0, so the first call asks for status at once.
        if (ahora - pedidoEstado >= 5000) { pedidoEstado = ahora; try { mc.requestStatus() } catch (_: Exception) {} }
        // Cuenta los parones.
        mc.mediaStatus?.let { EnTeleBasica.contarParon(it.playerState, it.streamPosition) }
        // Sin vídeo: sin barra de avance.
        if (mc.mediaStatus?.let { ReglasEnvio.castSinVideo(it.playerState, it.idleReason) } == true) return@enPrincipal null
        // A duration of zero or below gives no progress bar.
        if (mc.streamDuration <= 0) return@enPrincipal null
        // En seguido, la duración completa si se sabe; si no, la del flujo.
        val duracion = if (EnTeleBasica.enSeguido) Retransmisor.duracionMs?.takeIf { it > 0 } ?: mc.streamDuration else mc.streamDuration
        mc.approximateStreamPosition to duracion
    }
    override suspend fun ir(posicion: Long) {
        // The time is stored before either seek path, so soltado's 15 s window also covers seeks
        // made through saltarSeguido.
        EnTeleBasica.ultimoSalto = SystemClock.elapsedRealtime()
        if (EnTeleBasica.enSeguido) { EnTeleBasica.saltarSeguido(app, posicion); return }
        enPrincipal { cliente()?.remoteMediaClient?.seek(MediaSeekOptions.Builder().setPosition(posicion).build()) }
    }
    override suspend fun pausado() = enPrincipal { cliente()?.remoteMediaClient?.isPaused == true }
    override suspend fun pausar() { enPrincipal { cliente()?.remoteMediaClient?.pause() } }
    override suspend fun seguir() { enPrincipal { cliente()?.remoteMediaClient?.play() } }
    override suspend fun parar() { enPrincipal { EnTeleBasica.parar(app) } }
    override suspend fun volumen(): Double? = enPrincipal { cliente()?.volume }
    override suspend fun ponerVolumen(delta: Double) { enPrincipal { try { cliente()?.setVolume(delta) } catch (_: Exception) {} } }
    override fun audiosTele(): List<PistaTele> = EnTeleBasica.audiosParaElMando()
    override fun subsTele(): List<PistaTele> = EnTeleBasica.subsParaElMando()
    override suspend fun ponerPista(pista: PistaTele) = EnTeleBasica.cambiarPista(app, pista)
    override suspend fun aLigero() = EnTeleBasica.pasarALigero(app)
    override fun puedeLigero() = EnTeleBasica.envio != null && Retransmisor.puedeVolver && !Retransmisor.recodificando
    override fun parones(): Int = EnTeleBasica.paronesVistos
    override fun atascada() = synchronized(EnTeleBasica.clavado) { EnTeleBasica.clavado.atascada(SystemClock.elapsedRealtime()) }

    // Dice si la tele ha soltado el vídeo y toca relanzarlo en la misma posición (reanudar).
    override suspend fun soltado(): Boolean = enPrincipal {
        val c = cliente(); val mc = c?.remoteMediaClient
        oir(mc)
        val ms = mc?.mediaStatus
        val ahora = SystemClock.elapsedRealtime()
        // Si tras reanudar la tele no llega a reproducir en 60 s, también pide relanzar.
        if (EnTeleBasica.vistoReproducir) reanudadoEn = 0L
        // The 60 s timer runs only after reanudar and until playback is seen. For example, if
        // reanudar ran at 10 000 ms and nothing has played by 70 001 ms, it asks for a relaunch.
        val paronLargo = reanudadoEn > 0L && !EnTeleBasica.vistoReproducir && ahora - reanudadoEn > 60_000L
        val ender = terminado || (ms != null && ReglasEnvio.castSoltado(ms.playerState, ms.idleReason))
        // A drop counts only if the TV had played and the last seek was over 15 s ago, so a seek's
        // brief stop isn't taken as a drop.
        val tocaRelanzar = (EnTeleBasica.vistoReproducir && ahora - EnTeleBasica.ultimoSalto > 15_000L && ender) || paronLargo
        // Si relanza, anota el estado y el motivo que dio la tele.
        if (tocaRelanzar) apuntar("Chromecast: la tele ha soltado el vídeo (estado ${ms?.playerState}, motivo ${ms?.idleReason}, terminado $terminado, visto ${EnTeleBasica.vistoReproducir})")
        tocaRelanzar
    }

    override suspend fun reanudar(posMs: Long) {
        // Clears the sticky end flag so the old ending is not read as a new drop, and starts the
        // 60 s timer.
        terminado = false
        reanudadoEn = SystemClock.elapsedRealtime()
        withContext(Dispatchers.Main) {                     // todo Cast en el hilo principal
            val a = app.actividad ?: ctxApp ?: return@withContext
            val sesion = try { CastContext.getSharedInstance(a)?.sessionManager?.currentCastSession } catch (_: Exception) { null } ?: return@withContext
            val c = sesion.remoteMediaClient ?: return@withContext
            val env = EnTeleBasica.envio ?: return@withContext
            apuntar("Chromecast: otra vez a la tele desde ${posMs / 1000} s (la había soltado)")
            // Vuelve a cargar en la tele desde la posición pedida.
            val pos = if (posMs >= 0) posMs else 0L
            EnTeleBasica.recargar(app, a, sesion, c, env, pos, false, false)
        }
    }
}
