package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldetec.nativa.addons.Enlace
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Capa
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** El mando que aparece encima mientras la tele pone una peli o un canal. Al abrirlo se lanza un
 *  vigilante que sigue lo que hace la tele mientras este control sea el abierto. */
object MandoTele {

    /** El control de la tele que está mandando ahora, si lo hay. */
    @Volatile var abierto: ControlTele? = null

    var paso by mutableStateOf<String?>(null)

    var forma by mutableStateOf<ReglasEnvio.Forma?>(null)

    private var tele = "" // la tele que manda (lo que pone arriba)
    private var enLaTele: QueVer? = null // la peli (a null si es un canal)
    private var capa: Capa? = null

    /** Abre el mando para lo que la tele está poniendo y lanza el vigilante. */
    fun abrir(app: App, origen: String, ver: QueVer, enlace: Enlace, control: ControlTele) {
        abierto = control
        tele = origen
        enLaTele = ver
        app.nav.alcance.launch(Dispatchers.IO) {
            var ultimo = 0L
            var duracion = 0L
            var ultimaRecarga = 0L
            var avisadoLento = false
            var paradaSeguidas = 0
            // Reference identity: opening another control or calling cerrar ends this loop, at the
            // latest after the current 10 s wait.
            while (abierto === control) {
                delay(10_000)
                // cerca del final: en el último 10 % o a menos de 30 s
                val casiFinal = duracion > 0 && (ultimo >= 9 * duracion / 10 || duracion - ultimo < 30_000)
                // With duracion 200_000 and ultimo 175_000 only 25 s remain, so the end check runs
                // instead of the drop check.
                if (casiFinal) {
                    val acabado = try { control.acabado() } catch (_: Exception) { false }
                    if (acabado) {
                        try { control.parar() } catch (_: Exception) {}
                        withContext(Dispatchers.Main) { cerrar(app) }
                        return@launch
                    }
                } else if (abierto === control) {
                    val soltado = try { control.soltado() } catch (_: Exception) { false }
                    if (soltado) {
                        val ahora = System.currentTimeMillis()
                        // si ya se volvió a poner hace menos de 5 min, solo se avisa (una vez)
                        if (ultimaRecarga != 0L && ahora - ultimaRecarga <= 300_000) {
                            if (!avisadoLento) {
                                val ligero = try { control.puedeLigero() } catch (_: Exception) { false }
                                withContext(Dispatchers.Main) {
                                    app.avisar(
                                        if (ligero) "La tele ha vuelto a dejar el vídeo: no le llega a tiempo. Prueba «Convertido»."
                                        else "La tele ha vuelto a dejar el vídeo: no le llega a tiempo.",
                                        true
                                    )
                                }
                                avisadoLento = true
                            }
                            // The repeated-drop notice is shown at most once per watcher, and
                            // these rounds skip the progress update below.
                            continue
                        }
                        withContext(Dispatchers.Main) {
                            app.avisar("La tele ha dejado de reproducirlo: volviendo a ponerlo desde donde iba…")
                        }
                        // Set before reanudar, so a failed restart still counts toward the
                        // 5-minute window.
                        ultimaRecarga = ahora
                        try { control.reanudar(ultimo) } catch (_: Exception) {}
                        continue
                    }
                }
                // parada a medias dos vueltas seguidas: se para y se cierra el mando
                if (!casiFinal && duracion > 0 && ultimo > 60_000 && abierto === control) {
                    val parado = try { control.paradoAMedias() } catch (_: Exception) { false }
                    if (parado) {
                        // Only two stopped rounds in a row close the mando; the count resets at
                        // the first round that reaches the status read below.
                        if (++paradaSeguidas >= 2) {
                            apuntar("Mando: $origen se ha parado sola en ${reloj(ultimo)} (de ${reloj(duracion)})")
                            try { control.parar() } catch (_: Exception) {}
                            withContext(Dispatchers.Main) {
                                cerrar(app)
                                app.avisar("$origen ha parado el vídeo en ${reloj(ultimo)}, antes del final: puedes seguir desde ahí.")
                            }
                            return@launch
                        }
                        continue
                    }
                }
                paradaSeguidas = 0
                // Without a status this round is skipped and ultimo keeps its last value.
                val (pos, dur) = try { control.estado() } catch (_: Exception) { null } ?: continue
                // A zero duration keeps the previous one, so the near-end and stop checks still
                // have a length.
                if (dur > 0) duracion = dur
                // Only a paused or stuck tele with an unchanged position counts as still.
                val quieta = dur > 0 && pos == ultimo &&
                    ((try { control.pausado() } catch (_: Exception) { false }) ||
                        (try { control.atascada() } catch (_: Exception) { false }))
                if (ReglasEnvio.senalDeVida(pos, dur, ultimo, quieta)) Retransmisor.sigueViva()
                // Progress is only written when the position moves; milliseconds go in as seconds.
                if (dur > 0 && pos != ultimo) {
                    ultimo = pos
                    if (!historialApagado()) {
                        Progreso.poner(ver, pos / 1000.0, dur / 1000.0, enlace)
                        Seguimiento.alVer(ver.clave, pos / 1000.0, dur / 1000.0)
                    }
                }
            }
        }
        capa = app.encima("Pausa") { Mando(app, origen, ver.rotulo, control) }
    }

    /** Abre el mando para el canal que la tele está poniendo; se cierra solo cuando el puente del
     *  canal deja de estar activo. */
    fun abrirCanal(app: App, origen: String, canal: String, control: ControlTele) {
        abierto = control
        tele = origen
        enLaTele = null
        app.nav.alcance.launch(Dispatchers.IO) {
            while (true) {
                // Checked before and after the wait so a replaced control never closes the new
                // mando.
                if (abierto !== control) return@launch
                delay(5_000)
                if (abierto === control && !PuenteCanal.activo) break
            }
            withContext(Dispatchers.Main) { cerrar(app) }
        }
        capa = app.encima("Pausa") { Mando(app, origen, canal, control) }
    }

    /** Vuelve a poner el mando encima si la peli que se abre es la que está en la tele. */
    fun volver(app: App, ver: QueVer): Boolean {
        val c = abierto ?: return false
        if (enLaTele?.clave != ver.clave) return false // no es la peli del mando (o es un canal)
        // Still in the stack means the mando is already shown, so no second copy is pushed.
        if (capa?.let { it in app.capas } == true) return true // el mando ya está abierto
        capa = app.encima("Pausa") { Mando(app, tele, ver.rotulo, c) }
        return true
    }

    fun cerrar(app: App? = null) {
        abierto = null
        paso = null
        val c = capa ?: return
        // Only the topmost layer is popped; a mando buried under other layers keeps its reference.
        if (app != null && app.capas.lastOrNull() === c) {
            capa = null
            app.cerrarEncima()
            return
        }
        if (app != null && c !in app.capas) capa = null
    }

    /** Milisegundos como h:mm:ss, o mm:ss por debajo de una hora. */
    private fun reloj(ms: Long): String {
        val s = ms / 1000
        // 3_725_000 ms gives "1:02:05"; 65_000 ms gives "01:05".
        if (s >= 3600) return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        return "%02d:%02d".format(s / 60, s % 60)
    }

}
