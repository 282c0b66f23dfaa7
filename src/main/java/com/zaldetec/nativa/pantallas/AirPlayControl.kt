package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.reproductor.LoElegido
import com.zaldetec.nativa.ui.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La tele de AirPlay como mando: las órdenes van a la [AirPlay.Sesion] por el hilo de E/S.
 * Lo que no se sobrescribe aquí queda como lo trae [ControlTele].
 */
class AirPlayControl(
    private val sesion: AirPlay.Sesion,
    private val app: App,
) : ControlTele {

    override suspend fun volumen() = sesion.volumenPuesto()

    override suspend fun pausado() = sesion.pausado()

    override suspend fun pausar() { withContext(Dispatchers.IO) { pausarSuspend(sesion) } }

    override suspend fun seguir() { withContext(Dispatchers.IO) { sesion.seguir() } }

    override suspend fun estado() = withContext(Dispatchers.IO) { estadoSuspend(sesion) }

    override suspend fun ir(posicion: Long) { withContext(Dispatchers.IO) { irSuspend(sesion, posicion) } }

    override suspend fun parar() {
        // Clears the shared session only if it is still this one. Bumping vez makes any send
        // already in flight see it no longer owns the tele.
        if (EnTeleAirPlay.sesion === sesion) { EnTeleAirPlay.sesion = null; EnTeleAirPlay.vez++ }
        withContext(Dispatchers.IO) { soltar(sesion) }
        // The retransmitter closes only after the tele has been told to stop.
        Retransmisor.cerrar()
    }

    override fun audiosTele(): List<PistaTele> {
        // Tracks are offered only while video is converted in chunks toward this session and the
        // position is known.
        if (!vaEnTrozos() || sinPosicion()) return emptyList()
        // Solo los audios que el conversor sabe pasar.
        return PistasTele.audios { Conversor.puede(it.formato) }
    }

    override fun subsTele(): List<PistaTele> {
        if (!vaEnTrozos() || sinPosicion()) return emptyList()
        return PistasTele.subs(true, true)
    }

    override suspend fun ponerPista(tele: PistaTele) =
        EnTeleAirPlay.cambiarPista(app, sesion, tele)

    override suspend fun ponerVolumen(nivel: Double) { withContext(Dispatchers.IO) { ponerVolumenSuspend(sesion, nivel) } }

    /**
     * True only for a blind session that has not reported any state yet.
     */
    override fun sinPosicion(): Boolean = sesion.aCiegas && sesion.estado() == null

    /** ¿Va el vídeo convertido en trozos por este móvil hacia esta sesión? */
    private fun vaEnTrozos() =
        EnTeleAirPlay.sesion === sesion && Retransmisor.puedeVolver && (Retransmisor.paraApple || videoApple())

    /**
     * Only AVC, HEVC or any mime containing "dolby" count as Apple video.
     */
    private fun videoApple(): Boolean {
        val m = LoElegido.videoMime
        return m == "video/avc" || m == "video/hevc" || m.contains("dolby")
    }
}
