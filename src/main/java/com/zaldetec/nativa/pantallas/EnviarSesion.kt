package com.zaldetec.nativa.pantallas

import android.app.Activity

import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.reproductor.Pista
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.VideoAbierto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Abrir una sesion AirPlay nueva hacia la tele y mandar el video.
 *
 * Conecta, y si sigue haciendo falta: en modo ligero convierte y manda en la
 * sesion; si no, mira el contenedor de la fuente y el audio elegido para
 * decidir la forma y prueba en orden las fuentes candidatas.
 */
internal suspend fun Activity.enviarSesion(
  t: AirPlay.Tele,
  app: App,
  nombre: String,
  fuera: () -> Boolean,
  ligero: Boolean,
  q: QueVer,
  e: Enlace,
  pos: Double,
  mia: Int,
  querido: Pista?,
  directoElegido: Boolean,
  directa: String?,
  url: String?,
  claveTele: String?,
  v: VideoAbierto,
) {
  val guardado = EnTeleAirPlay.Caja(this)
  val idPropio = withContext(Dispatchers.IO) { EnTeleAirPlay.idDeEsteAparato(this@enviarSesion) }
  val sesion = AirPlay.Sesion(t, guardado, idPropio)
  // runBlocking blocks the caller's thread until the HLS list for the given seconds is built.
  sesion.listaHls = { segundos -> runBlocking { EnTeleAirPlay.enTrozos(app, this@enviarSesion, segundos) } }
  // Si no conecta o ya no hace falta, se cierra la sesion.
  val conectado = EnTeleAirPlay.conectar(app, sesion, nombre)
  // fuera() is checked after the suspending connect, because it may have turned true while
  // connecting.
  if (!conectado || fuera()) {
    withContext(Dispatchers.IO) { sesion.cerrar() }
    // The relay is closed only when the video is still wanted. If fuera() is true by now, it is
    // left as it is.
    if (!fuera()) Retransmisor.cerrar()
    return
  }
  // The session is published only after a successful connection, so a failed one is never visible.
  EnTeleAirPlay.sesion = sesion
  if (ligero) {
    // Modo ligero: se convierte y se manda en esta sesion, sin probar fuentes.
    EnTeleAirPlay.convertir(app, sesion, nombre, q, e, pos, mia)
    return
  }
  // La cabecera de la fuente dice su contenedor; con el audio elegido se
  // decide como mandarla.
  val cab = withContext(Dispatchers.IO) { EnTeleAirPlay.cabecera(v.motor.direccion) }
  val ctr = ReglasAirPlay.contenedor(cab, e.fichero)
  val como = ReglasAirPlay.como(ctr, querido?.formato)
  apuntar(
    "AirPlay: a $nombre · $ctr · audio ${querido?.formato ?: "ninguno"} " +
      "→ $como${if (directoElegido) " (eligió Directo)" else ""}",
  )
  val urlDirecta = if (como == ReglasAirPlay.Como.TAL_CUAL) {
    EnTeleBasica.Directo.elegir(directa, e.fichero)
  } else null
  // La forma preferida depende de si se eligio Directo.
  val forma = if (directoElegido) ReglasEnvio.Forma.DIRECTO else ReglasEnvio.Forma.RETRANSMITIDO

  val candidatos = mutableListOf<Pair<String?, ReglasEnvio.Forma>>()
  when (como) {
    ReglasAirPlay.Como.TAL_CUAL -> ReglasEnvio.orden(forma, urlDirecta == null)
      .forEach { candidatos += (if (it == ReglasEnvio.Forma.DIRECTO) urlDirecta!! else url) to it }
    ReglasAirPlay.Como.TROZOS -> {
      // Lista HLS por trozos desde la posicion actual.
      val listaMia = withContext(Dispatchers.IO) { EnTeleAirPlay.enTrozos(app, this@enviarSesion, pos) }
      if (listaMia != null) {
        candidatos += listaMia to ReglasEnvio.Forma.RETRANSMITIDO
        // Con Dolby Vision se prueba tambien una variante sin el.
        if (Retransmisor.dvApple) {
          // This entry comes after the plain list, so it is only tried second.
          candidatos += "rehacer:sin-dolby-vision" to ReglasEnvio.Forma.RETRANSMITIDO
        }
      }
    }
    // CONVERTIR: no se anaden candidatos.
    ReglasAirPlay.Como.CONVERTIR -> Unit
  }
  // Candidates are tried from index 0. The list is empty for CONVERTIR, or when the chunked list
  // came back null.
  EnTeleAirPlay.intentar(app, sesion, nombre, q, e, pos, mia, candidatos, 0, claveTele)
}
