package com.zaldetec.nativa.pantallas

import android.content.Context
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.zaldetec.nativa.motor.MotorNativo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Las pruebas de banco del envío convertido: que el conversor se cierra cuando se le para y un
 * envío de verdad a una tele, con saltos en caliente. Devuelven lo visto en una línea.
 */
object PruebaLigero {

    /** Arranca y para cinco veces el conversor sobre lo que sirve [motor]; cuenta los que no paran. */
    suspend fun probarCierres(contexto: Context, motor: MotorNativo): String = withContext(Dispatchers.IO) {
        var sinParar = 0
        for (i in 1..5) {
            val c = Conversor(motor.direccion, 0, 0L, true, false, true) { }
            c.empezar { }
            delay(500L * i)
            c.parar()
            // Parado, no debe seguir convirtiendo.
            val antes = c.hechoUs
            delay(3000)
            if (c.hechoUs != antes) sinParar++
        }
        apuntar("Prueba: cierres del conversor, $sinParar de 5 sin parar")
        "5 cierres, $sinParar sin parar"
    }

    /**
     * Manda a la tele [tele] lo que sirve [motor] convertido a ligero desde [empezar] s, lo deja ir
     * [minutos] y, al llegar a cada salto (de, a) en s, salta. Dice cuánto rato estuvo cargando.
     */
    suspend fun probar(
        contexto: Context, motor: MotorNativo, tele: String, empezar: Double, minutos: Double,
        saltos: List<Pair<Double, Double>>,
    ): String = withContext(Dispatchers.Main) {
        val router = MediaRouter.getInstance(contexto)
        val ruta = router.routes.firstOrNull { it.name == tele } ?: return@withContext "no está la tele «$tele»"
        val servido = withContext(Dispatchers.IO) {
            Retransmisor.abrir(contexto, motor.direccion, Retransmisor.tipoDe("video.mkv"), null)
        } ?: return@withContext "sin red de casa"
        val url = withContext(Dispatchers.IO) {
            Retransmisor.conConversor(contexto, 0, (empezar * 1_000_000).toLong(), "", "", ligero = true, paraTele = true)
        } ?: servido
        ruta.select()
        val sesiones = CastContext.getSharedInstance(contexto).sessionManager
        val sesion = withTimeoutOrNull(30_000) {
            while (sesiones.currentCastSession?.isConnected != true) delay(500)
            sesiones.currentCastSession
        } ?: return@withContext "la tele no contesta".also { Retransmisor.cerrar() }
        val cliente = sesion.remoteMediaClient ?: return@withContext "la tele no contesta".also { Retransmisor.cerrar() }
        val info = MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/x-mpegURL").build()
        cliente.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
        val pendientes = saltos.sortedBy { it.first }.toMutableList()
        val hasta = System.currentTimeMillis() + (minutos * 60_000).toLong()
        var cargando = 0
        while (System.currentTimeMillis() < hasta) {
            delay(1000)
            if (cliente.mediaStatus?.playerState == MediaStatus.PLAYER_STATE_BUFFERING) cargando++
            val pos = cliente.approximateStreamPosition / 1000.0
            val salto = pendientes.firstOrNull()?.takeIf { pos >= it.first } ?: continue
            pendientes.removeAt(0)
            apuntar("Prueba: salto en caliente de ${salto.first} s a ${salto.second} s")
            cliente.seek(MediaSeekOptions.Builder().setPosition((salto.second * 1000).toLong()).build())
        }
        cliente.stop()
        Retransmisor.cerrar()
        "${minutos} min, $cargando s cargando, ${saltos.size - pendientes.size} saltos"
    }
}
