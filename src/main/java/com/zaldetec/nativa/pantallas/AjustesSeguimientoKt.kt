/*
 * Builds the settings section where a profile links its tracking services, with one box for each
 * entry of Seguimiento.NOMBRES. Servicio draws each box in one of three states: connected (sync
 * and disconnect), waiting for a code approval (code, link, QR and cancel), or not connected
 * (app-provided credentials or the user's own Client ID and Secret). Status texts, pending codes
 * and attempt numbers live in EstadoSeg, keyed by service id, and coroutines on app.nav.alcance
 * write them. conectar starts an attempt, publishes the code through EstadoSeg.codigo and, on
 * success, disconnects every other linked service.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Seguimiento
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Conexiones con los servicios de seguimiento: una caja por servicio de Seguimiento.NOMBRES. */
@Composable
fun SeguimientoEnConexiones(app: App, escala: Float) {
    // On TV the texts point to the phone, and buttons that need a browser on the same device are
    // hidden, such as reopening the link or copying the Redirect URI.
    val tv = LocalMedidas.current.tv
    // alRepintar raises this counter after a connect or disconnect, because those changes happen
    // inside Seguimiento and are not Compose state.
    var v by remember { mutableIntStateOf(0) }
    // Se lee para que la pantalla se repinte cuando un servicio cambia de estado.
    v

    Nota("Sincronizan vistos, «Seguir viendo», guardados y listas con tu cuenta. Cada perfil conecta la suya. Un servicio a la vez: al conectar uno, se desconecta el otro.")
    if (Ajustes.si("historial_privado"))
        Nota("Este perfil no guarda el historial: no se sincroniza nada.", 12f, Piel.AMARILLO)

    // These setup steps are shown when the user brings their own app, and Servicio looks them up
    // with getValue by service id.
    val textos = mapOf(
        "simkl" to "Gratis. 1) Crea tu app de Simkl (cualquier nombre). 2) Pega aquí su Client ID. 3) Conecta.",
        "trakt" to "1) Crea tu app de Trakt (Redirect URI: urn:ietf:wg:oauth:2.0:oob). 2) Pega su Client ID (y su Client Secret, si la app lo tiene: las nuevas no). 3) Conecta.",
    )

    for ((id, nombre) in Seguimiento.NOMBRES) {
        CajaConexion(nombre, Icons.Rounded.Sync) {
            Servicio(app, id, nombre, escala, tv, textos) { v++ }
        }
    }
}

@Composable
private fun Servicio(app: App, id: String, nombre: String, escala: Float, tv: Boolean, textos: Map<String, String>, alRepintar: () -> Unit) {
    // Null means not connected; an empty string means connected without an account name, so the
    // note reads just "Conectado.".
    val conectado = Seguimiento.conectado(id)
    // A message left by this screen takes priority; when it is empty, the last message from
    // Seguimiento is shown instead.
    val ultima = EstadoSeg.dice[id].orEmpty().ifEmpty { Seguimiento.dice[id].orEmpty() }

    if (conectado != null) {
        Nota("Conectado" + if (conectado.isNotEmpty()) " como $conectado." else ".", 13f, Piel.VERDE)
        Linea({
            BotonTexto("Sincronizar ahora", Icons.Rounded.Sync) {
                // This text is shown at once, before the coroutine runs; after the sync,
                // Seguimiento's own message replaces it, or "Sincronizado." if Seguimiento left
                // none.
                EstadoSeg.dice[id] = "Sincronizando…"
                app.nav.alcance.launch {
                    try {
                        Seguimiento.sincronizar(true, null)
                        EstadoSeg.dice[id] = Seguimiento.dice[id].orEmpty().ifEmpty { "Sincronizado." }
                    } catch (e: Exception) {
                        EstadoSeg.dice[id] = "No se ha podido sincronizar. Los detalles están en el registro."
                    }
                }
            }
            DosVeces("Desconectar", "¿Desconectar? Pulsa otra vez", Icons.Rounded.LinkOff, descripcion = "Desconectar $nombre") {
                app.nav.alcance.launch {
                    // Clearing the local message and repainting after the disconnect drops the box
                    // into the not-connected state.
                    Seguimiento.desconectar(id)
                    EstadoSeg.dice[id] = ""
                    alRepintar()
                }
            }
        })
        if (ultima.isNotEmpty()) Nota(ultima, 12f, Piel.AMARILLO)
        return
    }

    // Código pedido al proveedor: se muestra con su enlace y su QR mientras se espera la aprobación.
    val codigo = EstadoSeg.codigo[id]
    if (codigo != null) {
        // The address is only for display, so the scheme and the trailing slash are removed to
        // make it short to read and type.
        val url = codigo.optString("url").removePrefix("https://").removePrefix("http://").trimEnd('/')
        Nota(
            if (tv) "Escanea el QR con el móvil y aprueba la conexión en $nombre. O abre $url y escribe el código:"
            else "Abre $url (o el QR con el móvil), inicia sesión y escribe el código:",
            13f, Piel.TEXTO,
        )
        Texto(codigo.optString("codigo"), 30f, Piel.TEXTO, FontWeight.Bold)
        // hasta is in epoch seconds, and the seconds left are divided by 60 and then raised by
        // one, never going below 1. For example, 130 s left gives 130/60 = 2, plus 1 = 3 min; an
        // expired code at -30 s gives 0 + 1 = 1 min.
        val min = maxOf(1, ((codigo.optLong("hasta") - System.currentTimeMillis() / 1000) / 60 + 1).toInt())
        Nota("Esperando la aprobación. El código caduca en $min min.")
        Linea({
            if (!tv) BotonWeb(app, { codigo.optString("directa") }, "Abrir otra vez", "Abrir $nombre")
            BotonTexto("Cancelar", Icons.Rounded.Close, Piel.TENUE) {
                // Raising the attempt number makes the running conectar coroutine stale: its
                // cancel check returns true and its outcome is dropped.
                EstadoSeg.vez[id] = (EstadoSeg.vez[id] ?: 0) + 1
                EstadoSeg.codigo.remove(id)
                EstadoSeg.dice[id] = ""
            }
        })
        Qr(
            codigo.optString("directa"),
            if (tv) "Escanéalo con el móvil: se abre con el código ya puesto." else "O escanéalo con el móvil.",
        )
        return
    }

    val nube = Seguimiento.tieneDeLaApp(id)
    // The state is keyed by id so each service keeps its own choice; it starts true when a Client
    // ID of the user's own app is already saved.
    var propia by remember(id) { mutableStateOf(!Seguimiento.propias(id)["id"].isNullOrEmpty()) }
    // When credentials ship with the app and no own app was chosen, only a one-tap connect is
    // offered, plus a switch to the own-app fields.
    if (nube && !propia) {
        Nota("Pulsa «Conectar $nombre» y aprueba el acceso con tu cuenta (gratuita).")
        Linea({
            BotonTexto("Conectar $nombre", Icons.Rounded.Link) { conectar(app, id, nombre) { alRepintar() } }
            BotonTexto("Usar mi propia app de $nombre", Icons.Rounded.Key, Piel.TENUE) { propia = true }
        })
        if (ultima.isNotEmpty()) Nota(ultima, 12f, Piel.AMARILLO)
        return
    }
    Nota(textos.getValue(id))
    Linea({
        BotonWeb(app, { Seguimiento.CREAR_APP.getValue(id) }, "Crear mi app de $nombre", "Crear app $nombre")
        if (id == "trakt" && !tv) {
            val copiar = LocalClipboardManager.current
            BotonTexto("Copiar la Redirect URI", Icons.Rounded.ContentCopy, Piel.TENUE) {
                copiar.setText(AnnotatedString("urn:ietf:wg:oauth:2.0:oob"))
                app.avisar("Redirect URI copiada.")
            }
        }
    })
    QrSiToca("Crear app $nombre", Seguimiento.CREAR_APP.getValue(id))
    // Lo tecleado se guarda solo al dejar de escribir.
    val apps = Seguimiento.propias(id)
    var idCli by remember(id) { mutableStateOf(apps["id"] ?: "") }
    // The returned handles let the buttons below either flush the pending save now or drop it.
    val pendienteId = guardarAlParar(id, idCli) { Seguimiento.guardarClaves(id, it, null) }
    Linea({ Campo("Client ID de $nombre", idCli, { idCli = it }, escala, "Client ID", true) })
    var secreto by remember(id) { mutableStateOf(apps["secreto"] ?: "") }
    // Only Trakt uses a secret, so for the other services the typed text is never saved.
    val pendienteSecreto = guardarAlParar(id, secreto) { if (id == "trakt") Seguimiento.guardarClaves(id, null, it) }
    if (id == "trakt") Linea({ Campo("Client Secret de $nombre", secreto, { secreto = it }, escala, "Client Secret", true) })
    Linea({
        BotonTexto("Conectar $nombre", Icons.Rounded.Link) {
            // Lo pendiente de guardar se guarda ya, antes de leer las claves.
            pendienteId.ya(); pendienteSecreto.ya()
            // Without the flush above, a Client ID typed just before the tap would not yet be in
            // Seguimiento.claves, and this check would fail.
            val clave = Seguimiento.claves(id)["id"].orEmpty()
            if (clave.isEmpty()) { EstadoSeg.dice[id] = "Pega antes el Client ID."; return@BotonTexto }
            conectar(app, id, nombre) { alRepintar() }
        }
        if (nube) BotonTexto("Usar la app de PlayerStream", Icons.Rounded.Link, Piel.TENUE) {
            // Se descarta lo pendiente y se borran las claves propias.
            pendienteId.olvidar(); pendienteSecreto.olvidar()
            // Empty strings clear both saved keys, so the box falls back to the app-provided path.
            Seguimiento.guardarClaves(id, "", "")
            propia = false
        }
    })
    // Traída a la vista, como el resultado de «Probar» en Usenet: puede caer bajo el borde.
    LineaDePrueba(Pair(ultima, Piel.AMARILLO))
}

/** Pide el código al proveedor y espera la aprobación; al conectar desconecta los demás servicios
 *  y llama a alConectar. */
private fun conectar(app: App, id: String, nombre: String, alConectar: () -> Unit) {
    // Cada intento lleva su número: uno anterior no toca el estado de otro lanzado después.
    val vez = (EstadoSeg.vez[id] ?: 0) + 1
    // The attempt number is stored before launching, so the callbacks and the final check can
    // compare against it.
    EstadoSeg.vez[id] = vez
    EstadoSeg.dice[id] = "Pidiendo el código…"
    app.nav.alcance.launch {
        var dice = ""
        var acertado = false
        try {
            // The first callback receives the code JSON and stores a copy with "hasta" set to now
            // plus "dura" seconds, or 600 when "dura" is absent; with dura 900 the code expires 15
            // min later. The second callback tells Seguimiento to stop waiting once a newer
            // attempt or a cancel has raised vez. A non-null result counts as connected.
            acertado = Seguimiento.conectar(id,
                { c -> if (EstadoSeg.vez[id] == vez) { EstadoSeg.codigo[id] = JSONObject(c.toString()).put("hasta", System.currentTimeMillis() / 1000 + c.optInt("dura", 600)); EstadoSeg.dice[id] = "" } },
                { EstadoSeg.vez[id] != vez },
            ) != null
        } catch (e: Exception) { dice = e.message ?: "No se ha podido conectar. Los detalles están en el registro." }
        // A stale attempt returns here, leaving the code and message of the newer attempt
        // untouched.
        if (EstadoSeg.vez[id] != vez) return@launch
        // This clears the shown code; the message becomes the exception text on failure and empty
        // otherwise.
        EstadoSeg.codigo.remove(id); EstadoSeg.dice[id] = dice
        if (!acertado) return@launch
        // Un servicio a la vez: al conectar uno, se desconectan los demás.
        for (otro in Seguimiento.NOMBRES.keys) if (otro != id && Seguimiento.conectado(otro) != null) Seguimiento.desconectar(otro)
        // The notice and the repaint come only after the other services have been disconnected, so
        // the redrawn boxes show a single linked service.
        app.avisar("$nombre conectado.")
        alConectar()
    }
}
