/*
 * Lets the user pick a PlayerStream TV or a Chromecast and sends a channel to it. enviarCanalATele
 * builds the order JSON once, opens a dialog through app.encima, then runs enviarCanal with the
 * two shared state lists and the start time. The dialog reads those lists and redraws as they
 * change. Picking a TV runs abrirYEnviar and picking a Chromecast runs abrirCast, each launched on
 * app.nav.alcance after the dialog closes. EnTeleEnviarCanal exposes both send paths directly.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.tv.AbrirCanal
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Capa
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Busca las teles y los Chromecast de la red y deja elegir a cuál se envía el canal. */
internal suspend fun enviarCanalATele(
    clave: String,
    nombreCanal: String,
    grupo: String,
    app: App,
    laDireccion: suspend () -> AbrirCanal?,
    alEnviar: () -> Unit,
    audioN: () -> Int,
    alCerrar: () -> Unit,
) {
    // Snapshot lists, so the open dialog redraws whenever enviarCanal adds an entry.
    val teles = SnapshotStateList<EnTele.Tele>()
    val casts = SnapshotStateList<EnTeleBasica.TeleCast>()
    val buscando = mutableStateOf(true)
    // Built once and shared by every TV button; when huella is null, cuenta is sent as an empty
    // string.
    val orden = JSONObject().put("orden", "ver").put("tipo", "canal").put("canal", clave)
        .put("titulo", nombreCanal).put("grupo", grupo)
        .put("de", EnTele.nombre(app))
        .put("cuenta", EnTele.huella() ?: "")
    // The dialog key matches the tag of the first button, which is "opcion tele 0".
    app.encima("opcion tele 0", alCerrar) { _: Capa ->
        Dialogo("Enviar a la tele", 520f) {
            // With both lists empty, the text depends on buscando: a searching message while
            // enviarCanal runs, and a no-TV message after it returns.
            if (teles.isEmpty() && casts.isEmpty()) {
                Texto(
                    if (buscando.value) "Buscando la tele…" else "No hay ninguna tele con PlayerStream abierto en esta red.",
                    15f,
                    Piel.TEXTO,
                )
            } else {
                NavColumna(Modifier.fillMaxWidth(), "opciones tele", espacio = 8.dp) {
                    teles.forEachIndexed { i, tele ->
                        Boton("${tele.nombre}\u200b", {
                            app.cerrarEncima()
                            // The click handler is not a suspend context, so the send runs on
                            // app.nav.alcance and can outlive the dialog.
                            app.nav.alcance.launch { abrirYEnviar(laDireccion, orden, alEnviar, app, tele) }
                        }, Icons.Rounded.Tv, Estilo.CONTORNO, "opcion tele $i")
                    }
                    // Los Chromecast van numerados después de las teles
                    casts.forEachIndexed { i, teleCast ->
                        Boton("${teleCast.nombre} · Chromecast\u200b", {
                            app.cerrarEncima()
                            // With two TVs listed, the first Chromecast gets the tag "opcion tele
                            // 2".
                            app.nav.alcance.launch { abrirCast(laDireccion, audioN, app, alEnviar, nombreCanal, teleCast) }
                        }, Icons.Rounded.Cast, Estilo.CONTORNO, "opcion tele ${teles.size + i}")
                    }
                }
            }
        }
    }
    val inicio = System.currentTimeMillis()
    // coroutineScope returns only when enviarCanal and every child it launched have finished, so
    // buscando turns false only after that.
    coroutineScope { enviarCanal(app, teles, inicio, casts) }
    buscando.value = false
}

private suspend fun abrirYEnviar(direccion: suspend () -> AbrirCanal?, objeto: JSONObject, alEnviar: () -> Unit, app: App, tele: EnTele.Tele) {
    // The address is resolved only for an encrypted TV when a TV key exists; any exception becomes
    // null, and the plain order is sent instead.
    val abierto = if (tele.cifrada && EnTele.llaveTele() != null) {
        try { direccion() } catch (e: Exception) { null }
    } else null
    // Con DRM no se manda la dirección ya abierta.
    val abiertoEnviable = abierto?.takeUnless { it.drm != null }
    val paraEnviar = if (abiertoEnviable != null) {
        // Copies through toString, so adding "directo" leaves the shared order unchanged for later
        // sends.
        JSONObject(objeto.toString())
            .put("directo", JSONObject().put("u", abiertoEnviable.url).put("c", JSONObject(abiertoEnviable.cabeceras)))
    } else objeto
    val paquete = EnTele.paraEsaTele(tele, paraEnviar)
    // "ok" and "pregunta" both count as sent; any other string is shown to the user as the error
    // text.
    when (val r = EnTele.mandar(tele, paquete)) {
        "ok" -> { alEnviar(); app.avisar("Enviado a ${tele.nombre}.", permitir = true) }
        "pregunta" -> { alEnviar(); app.avisar("Acepta en ${tele.nombre} para verlo allí.", permitir = true) }
        else -> app.avisar(r, error = true, permitir = true)
    }
}

/** Abrir el canal en un Chromecast de la red: mandarle la dirección ya resuelta (sin DRM)
 *  y abrir su barra de mando. */
private suspend fun abrirCast(direccion: suspend () -> AbrirCanal?, audio: () -> Int, app: App, alEnviar: () -> Unit, nombreCanal: String, cast: EnTeleBasica.TeleCast) {
    // En prueba se usa el canal de prueba, sin pedir la dirección.
    val abierto = EnTeleCanal.dePrueba() ?: try { direccion() } catch (e: Exception) { null }
    val idAudio = EnTeleCanal.audioDePrueba() ?: audio()
    // Returns before alEnviar runs, so a failed cast is never reported as sent.
    if (abierto == null || abierto.drm != null) {
        app.avisar("${cast.nombre} no puede abrir este vídeo (formato o códec). Prueba otro enlace o PlayerStream en la tele.", error = true, permitir = true)
        return
    }
    if (Retransmisor.ipDeCasa() == null) {
        app.avisar("No se encuentra la red de casa (wifi) de este móvil.", error = true, permitir = true)
        return
    }
    // alEnviar runs first, then a 500 ms pause, then the send and the remote-control bar, in that
    // order.
    alEnviar()
    delay(500)
    EnTeleCanal.enviar(app, cast, abierto, nombreCanal, idAudio)
    MandoTele.abrirCanal(app, cast.nombre, nombreCanal, EnTeleCanal.control(app))
}

/** Enviar un canal: a otra tele con PlayerStream (sus datos) o a un Chromecast (su dirección). */
object EnTeleEnviarCanal {
    /**
     * Both members pass their arguments straight to the private functions above, so behaviour
     * matches the dialog buttons.
     */
    suspend fun enviarCast(direccion: suspend () -> AbrirCanal?, audio: () -> Int, app: App, alEnviar: () -> Unit, nombreCanal: String, cast: EnTeleBasica.TeleCast) =
        abrirCast(direccion, audio, app, alEnviar, nombreCanal, cast)

    suspend fun enviarDatos(direccion: suspend () -> AbrirCanal?, objeto: JSONObject, alEnviar: () -> Unit, app: App, tele: EnTele.Tele) =
        abrirYEnviar(direccion, objeto, alEnviar, app, tele)
}
