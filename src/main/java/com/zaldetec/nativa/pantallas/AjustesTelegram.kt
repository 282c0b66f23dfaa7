/*
 * Builds the Compose UI for Telegram: one card per Telegram bot in the add-ons list, the account
 * status under Conexiones, and an overlay dialog that walks through Telegram sign-in. Each
 * composable reads the `version` counters of `Bots`, `Addons`, `Dedicados`, `Catalogos` or
 * `Telegram` so that it recomposes when those objects change. Button actions either change stored
 * lists directly and set `cambiado`, or launch suspend calls on `app.nav.alcance` and report back
 * through `app.avisar`. The sign-in dialog keeps its state in `MutableState` holders. Its own
 * `hacer` steps and the `conectarTelegram` effect both write to those same holders, and the branch
 * drawn on screen is picked from `Telegram.Estado.estado`. `copiarSensible` is the shared
 * clipboard helper, used here for special bots.
 */
package com.zaldetec.nativa.pantallas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import android.util.Base64
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.HowToReg
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.addons.ListaEntera
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ReglasCatalogosBot
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.telegram.Telegram
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.min

/** Cajas de los bots de Telegram del perfil y de los que han perdido sus datos; con [soloBot], solo la de ese bot. */
@Composable
fun BotsEnAddons(app: App, ancho: Float, soloBot: String? = null) {
    // Se leen las versiones para recomponer cuando cambian bots, addons o dedicados
    Bots.version
    Addons.version
    Dedicados.version
    // With `soloBot` null every bot is kept. Otherwise only an exact, case-sensitive match
    // survives, so a card can be shown for one bot alone.
    val bots = Addons.botsDelPerfil().filter { soloBot == null || it == soloBot }
    // The same filter as above, applied to bots that have lost their data. These get the reduced
    // cards drawn in the second loop.
    val sinDatos = Addons.botsSinDatos().filter { soloBot == null || it == soloBot }
    // With nothing to show, the composable emits no UI at all, not even an empty container.
    if (bots.isEmpty() && sinDatos.isEmpty()) return
    // Holds the name of the single bot whose settings panel is open. The Ajustes button toggles
    // it, so opening one card's panel closes any other.
    var abierto by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    for (bot in bots) {
        // Keying by bot name ties the state remembered inside the card, such as the JSON password
        // field, to that bot. Reordering the list then does not move state from one card to
        // another.
        key(bot) {
            val (texto, error) = Bots.estadoDe(bot)
            val especial = Bots.especial(bot)
            val abiertoEste = abierto == bot
            val tieneApi = Bots.tieneApi(bot)
            // A bot without API is drawn at 55% opacity with a red border. An open card gets a
            // rose border, and every other card gets the normal border.
            NavColumna(
                Modifier.fillMaxWidth()
                    .alpha(if (tieneApi) 1f else 0.55f)
                    .grupoDeCristal(RoundedCornerShape(14.dp), true)
                    .border(
                        1.dp,
                        if (!tieneApi) Piel.ROJO else if (abiertoEste) Piel.ROSA else Piel.BORDE,
                        RoundedCornerShape(14.dp)
                    )
                    .padding(10.dp, 8.dp, 10.dp, 10.dp),
                "caja bot:$bot",
                entera = true,
                espacio = 8.dp
            ) {
                DatosYBotones(ancho, "bot:$bot", { modifier ->
                    Column(modifier.padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Texto("@$bot", 15f, Piel.TEXTO, FontWeight.SemiBold, lineas = 1)
                        Texto(
                            if (especial != null) "Especial: reutilizable, con contraseña" else "Bot de Telegram",
                            12f, Piel.TENUE, lineas = 1
                        )
                        // The status colour is chosen in order: the "pendiente" state wins as
                        // yellow, then an error shows red, and anything else is green.
                        Texto(
                            texto, 12f,
                            if (Bots.estadoBot(bot) == "pendiente") Piel.AMARILLO
                            else if (error) Piel.ROJO else Piel.VERDE,
                            lineas = 2
                        )
                        // Reconnection messages are looked up under "bot:" plus the lowercased
                        // name, so "MiBot" reads the entry "bot:mibot". The list operations below
                        // use "bot:@" with the name as typed instead.
                        val reconexion = Telegram.reconexiones["bot:" + bot.lowercase(Locale.ROOT)]
                        if (reconexion != null) {
                            // The colour comes from the message prefix: "Reconectando…" is yellow,
                            // "Telegram no…" is red, and any other text is dimmed.
                            Texto(
                                reconexion, 12f,
                                if (reconexion.startsWith("Reconectando")) Piel.AMARILLO
                                else if (reconexion.startsWith("Telegram no")) Piel.ROJO else Piel.TENUE,
                                lineas = 2
                            )
                        }
                    }
                }) {
                    Boton("Subir", {
                        // A move of -1 goes up one place. Focus is only re-sent to this button,
                        // after recomposition, when `mover` returns true. When it returns false,
                        // nothing is marked as changed.
                        if (ListaEntera.mover("bot:@$bot", -1)) {
                            cambiado = true
                            app.nav.alcance.launch { enfocarAddonLuego(app, "bot:$bot: subir") }
                        }
                    }, Icons.Rounded.ArrowUpward, Estilo.ICONO, "bot:$bot: subir")
                    Boton("Bajar", {
                        // The same as Subir, but +1 moves the bot down one place.
                        if (ListaEntera.mover("bot:@$bot", 1)) {
                            cambiado = true
                            app.nav.alcance.launch { enfocarAddonLuego(app, "bot:$bot: bajar") }
                        }
                    }, Icons.Rounded.ArrowDownward, Estilo.ICONO, "bot:$bot: bajar")
                    Boton(
                        "Ajustes", { abierto = if (abiertoEste) null else bot },
                        Icons.Rounded.Settings, Estilo.REDONDO, "bot:$bot: rueda",
                        colorIcono = if (abiertoEste) Piel.ROSA else null
                    )
                    if (especial != null) {
                        Boton("Copiar", {
                            // The special value is turned into text and then UTF-8 bytes. These
                            // are encoded as URL-safe Base64 with no line breaks and no '='
                            // padding, then prefixed with "playerstream:". For example, 5 bytes
                            // become 7 Base64 characters.
                            val bytes = especial.toString().toByteArray(Charsets.UTF_8)
                            copiarSensible(
                                context, "@$bot",
                                "playerstream:" + Base64.encodeToString(
                                    bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                                )
                            )
                            app.avisar("@$bot copiado al portapapeles.")
                        }, Icons.Rounded.ContentCopy, Estilo.ICONO, "bot:$bot: copiar")
                    }
                    // On removal, `enfocarTrasQuitar` first receives every remove-button label in
                    // screen order (bots first, then bots without data), this card's label, and
                    // "addons: lista propia" as a fallback target. After that the bot is removed.
                    BotonQuitarAddon(app, "@$bot", ReglasCatalogosBot.url(bot), "bot:$bot: quitar", true) {
                        enfocarTrasQuitar(
                            app,
                            bots.map { "bot:$it: quitar" } + sinDatos.map { "bot sin datos:$it: quitar" },
                            "bot:$bot: quitar", "addons: lista propia"
                        )
                        Bots.quitar(bot)
                        cambiado = true
                        app.avisar("@$bot: quitado.")
                    }
                }
                // Only a bot whose state is "revocado" offers to ask for validation again. The
                // request runs in the background, and this code gives no result notice of its own.
                if (Bots.estadoBot(bot) == "revocado") {
                    Linea {
                        BotonTexto("Pedir validación", Icons.Rounded.HowToReg) {
                            app.avisar("Pidiendo la validación a @$bot...")
                            app.nav.alcance.launch {
                                Bots.pedirValidacion(bot)
                            }
                        }
                    }
                }
                if (abiertoEste) {
                    Linea {
                        // Reading the catalogue version makes this panel recompose after
                        // catalogues are saved, so the create button appears or disappears.
                        Catalogos.version
                        val url = ReglasCatalogosBot.url(bot)
                        // Tipos de contenido que el bot ya ha dado en sus dedicados
                        val tipos = (Dedicados.titulos.asSequence() + Dedicados.sinSaber.asSequence())
                            .filter { it.addon == url }
                            .map { it.tipo }
                            .toSet()
                        // Counts as connected only when a Telegram account is signed in and the
                        // bot has API. This value also drives the Actualizar button and where
                        // focus goes after creating catalogues.
                        val conectado = Telegram.yo != null && Bots.tieneApi(bot)
                        // When the bot has produced no types, `textoCrear` gets an empty list.
                        // Otherwise it gets the types that `faltan` reports as missing from the
                        // current catalogue list. A null result hides the create button.
                        val crear = ReglasCatalogosBot.textoCrear(
                            if (tipos.isEmpty()) emptyList()
                            else ReglasCatalogosBot.faltan(Catalogos.leer().lista, bot, tipos)
                        )
                        if (crear != null) {
                            Boton(crear, {
                                // Missing types are worked out again from a fresh read at click
                                // time, so the button creates only what is still missing then, not
                                // what was missing at the last composition.
                                val conf = Catalogos.leer()
                                val nombres = ArrayList<String>()
                                for (tipo in ReglasCatalogosBot.faltan(conf.lista, bot, tipos)) {
                                    val catalogo = Catalogos.nuevo(tipo, tipo)
                                    ReglasCatalogosBot.hacerNuevo(catalogo, bot)
                                    conf.lista.add(catalogo)
                                    // The type "pelicula" is named "Películas" in the notice, and
                                    // every other type is named "Series".
                                    nombres.add(if (tipo == "pelicula") "Películas" else "Series")
                                }
                                // If nothing was missing, the configuration is not saved and the
                                // user is only told the catalogues already exist. With two types
                                // added, the notice reads "2 catálogos añadidos en …". With one,
                                // it uses the singular form.
                                if (nombres.isEmpty()) {
                                    app.avisar("Ya tiene sus catálogos (Ajustes → Contenido → Catálogos).")
                                } else {
                                    Catalogos.guardar(conf)
                                    cambiado = true
                                    app.avisar(
                                        (if (nombres.size == 1) "1 catálogo añadido"
                                        else "${nombres.size} catálogos añadidos") +
                                            " en " + Traducir.lista(nombres) +
                                            " (Ajustes → Contenido → Catálogos)."
                                    )
                                }
                                // Focus moves to the Actualizar button when connected and to the
                                // Resetear button otherwise. The create button itself may vanish
                                // once its catalogues exist.
                                app.nav.alcance.launch { enfocarAddonLuego(app, "bot:$bot" + if (conectado) ": actualizar" else ": resetear") }
                            }, Icons.Rounded.Add, Estilo.TENUE, "bot:$bot: crear catálogos", Piel.ROSA)
                        }
                        Boton("Actualizar el catálogo", {
                            app.avisar("Pidiendo el catálogo al bot...")
                            app.nav.alcance.launch {
                                Bots.pedirCatalogo(bot)
                            }
                        }, Icons.Rounded.Refresh, Estilo.TENUE, "bot:$bot: actualizar", Piel.ROSA, conectado)
                        Boton("Resetear enlaces erróneos", {
                            // Bad links are forgotten under the key "bot:@" plus the lowercased
                            // name. The returned count only chooses the message: 0 means none were
                            // marked.
                            val olvidados = Enlaces.olvidarMalos("bot:@" + bot.lowercase(Locale.ROOT))
                            // Also clears the "not available" marks, whether or not any links were
                            // forgotten.
                            Disponibles.olvidarLosNo()
                            app.avisar(
                                if (olvidados == 0) "No tenía enlaces marcados como erróneos."
                                else "Enlaces erróneos reseteados: se volverán a probar."
                            )
                        }, Icons.Rounded.RestartAlt, Estilo.TENUE, "bot:$bot: resetear", Piel.ROSA)
                    }
                    // Read again so the two checkboxes reflect `ponerBot` changes straight away.
                    Addons.version
                    Casilla("Ignorar filtros", Addons.botSinFiltros(bot), {
                        // Stores the per-bot flag under the "bots_sin_filtros" key and marks the
                        // list as changed.
                        Addons.ponerBot(bot, "bots_sin_filtros", it)
                        cambiado = true
                    }, etiqueta = "bot:$bot: sin filtros")
                    Nota(
                        "Muestra todos sus enlaces, sin filtros de idioma, peso ni resolución y sin analizar el archivo, con la información del propio addon.",
                        12f
                    )
                    Casilla("Ignorar orden", Addons.botSinOrden(bot), {
                        // The same as above, under the "bots_sin_orden" key.
                        Addons.ponerBot(bot, "bots_sin_orden", it)
                        cambiado = true
                    }, etiqueta = "bot:$bot: sin orden")
                    Nota("Sus enlaces se muestran al final, en el orden de sus bases.", 12f)
                    if (especial != null) {
                        // Because it is remembered inside the open-panel branch, this field leaves
                        // composition when the panel closes. It comes back empty on reopen.
                        var contrasena by remember { mutableStateOf("") }
                        Linea {
                            Campo("Contraseña del JSON", contrasena, { contrasena = it }, 300f, permitirEscribir = true, secreto = true)
                            Boton("Poner", {
                                app.nav.alcance.launch {
                                    // The password is sent in the background, and nothing here
                                    // clears the field or reports the result.
                                    Bots.ponerContrasena(bot, contrasena)
                                }
                            }, Icons.Rounded.Key, Estilo.CONTORNO)
                        }
                    }
                }
            }
        }
    }

    // Bots without data always get a dimmed card with a red border and offer only move and remove.
    // The "sin datos:" key prefix keeps their keys apart from the first loop's keys if a name is
    // in both lists.
    for (bot in sinDatos) {
        key("sin datos:$bot") {
            NavColumna(
                Modifier.fillMaxWidth()
                    .alpha(0.55f)
                    .grupoDeCristal(RoundedCornerShape(14.dp), true)
                    .border(1.dp, Piel.ROJO, RoundedCornerShape(14.dp))
                    .padding(10.dp, 8.dp, 10.dp, 10.dp),
                "caja bot sin datos:$bot",
                entera = true,
                espacio = 8.dp
            ) {
                DatosYBotones(ancho, "bot sin datos:$bot", { modifier ->
                    Column(modifier.padding(start = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Texto("@$bot", 15f, Piel.TEXTO, FontWeight.SemiBold, lineas = 1)
                        Texto("Le faltan sus datos: vuelve a pegar su código.", 12f, Piel.ROJO, lineas = 2)
                    }
                }) {
                    Boton("Subir", {
                        if (ListaEntera.mover("bot:@$bot", -1)) {
                            cambiado = true
                            app.nav.alcance.launch { enfocarAddonLuego(app, "bot sin datos:$bot: subir") }
                        }
                    }, Icons.Rounded.ArrowUpward, Estilo.ICONO, "bot sin datos:$bot: subir")
                    Boton("Bajar", {
                        if (ListaEntera.mover("bot:@$bot", 1)) {
                            cambiado = true
                            app.nav.alcance.launch { enfocarAddonLuego(app, "bot sin datos:$bot: bajar") }
                        }
                    }, Icons.Rounded.ArrowDownward, Estilo.ICONO, "bot sin datos:$bot: bajar")
                    // Removal works as for a full bot card. The same combined label list is used,
                    // so focus can move across both kinds of card.
                    BotonQuitarAddon(app, "@$bot", ReglasCatalogosBot.url(bot), "bot sin datos:$bot: quitar", true) {
                        enfocarTrasQuitar(
                            app,
                            bots.map { "bot:$it: quitar" } + sinDatos.map { "bot sin datos:$it: quitar" },
                            "bot sin datos:$bot: quitar", "addons: lista propia"
                        )
                        Bots.quitar(bot)
                        cambiado = true
                        app.avisar("@$bot: quitado.")
                    }
                }
            }
        }
    }
}

/** Estado de la cuenta de Telegram en Conexiones: entrar, salir o dar la contraseña de dos pasos. */
@Composable
fun TelegramEnConexiones(app: App, ancho: Float) {
    Telegram.version
    val yo = Telegram.yo
    // Three cases: no Telegram addon at all, a signed-in account (`yo` set), or an addon present
    // with no session yet.
    if (!Telegram.hayAlguno()) {
        Nota("Telegram sin conectar.", 13f, Piel.TENUE)
        Linea {
            Icon(Icons.AutoMirrored.Rounded.Send, null, tint = Piel.TENUE)
        }
        Nota(
            "Requiere un addon de Telegram: el JSON de un bot o el de «Mis grupos» de un servidor, facilitado por su administrador. Pégalo en Addons.",
            12f, Piel.ROJO
        )
    } else if (yo != null) {
        // An empty username is turned into null, so the id is shown instead. A name "N" with no
        // username and id "42" shows as "Telegram: N (42)".
        val usuario = yo.optString("usuario").ifEmpty { null }
        Texto(
            "Telegram: " + yo.optString("nombre") + " (" +
                (if (usuario != null) "@$usuario" else yo.optString("id")) + ")",
            13f
        )
        Linea {
            BotonTexto("Salir de Telegram", Icons.AutoMirrored.Rounded.Logout, Piel.ROJO) {
                app.nav.alcance.launch {
                    // Signing out runs in the background. The screen updates through
                    // `Telegram.version` rather than through any code here.
                    Telegram.salir()
                }
            }
        }
        // The password prompt appears only while `faltan2p` is non-empty, so it disappears once
        // every pending addon is connected.
        if (Telegram.faltan2p.isNotEmpty()) {
            Nota(
                "Tu cuenta usa verificación en dos pasos. Introduce la contraseña de Telegram para conectar los nuevos addons (no se almacena).",
                12f, Piel.AMARILLO
            )
            var contrasena by remember { mutableStateOf("") }
            Linea {
                // The field is capped at 320 and shrinks to `ancho` on narrower layouts.
                Campo("Contraseña de Telegram", contrasena, { contrasena = it }, min(320f, ancho), permitirEscribir = true, secreto = true)
                Boton("Conectar", {
                    app.nav.alcance.launch {
                        Telegram.conectar2p(contrasena)
                    }
                }, Icons.Rounded.Key, Estilo.CONTORNO)
            }
        }
    } else {
        Nota(
            "Telegram no está conectado. Conéctalo con tu cuenta para acceder a tu contenido.",
            13f, Piel.TENUE
        )
        Linea {
            BotonTexto("Conectar Telegram", Icons.AutoMirrored.Rounded.Send) {
                entrarTelegram(app)
            }
        }
    }
    // Shown under every branch, including when nothing is connected.
    Nota("La conexión con Telegram es de cada dispositivo; la sesión se guarda cifrada solo en él.")
}

/** Copia al portapapeles marcando el contenido como sensible, para que el sistema no lo enseñe. */
fun copiarSensible(context: Context, etiqueta: String, texto: String) {
    // The label is what the system shows as the clip's name, while only the text is what gets
    // pasted.
    val datos = ClipData.newPlainText(etiqueta, texto)
    // Sets Android's sensitive-content extra on the clip description. Recent Android versions use
    // it to hide the preview of the copied text.
    datos.description.extras = PersistableBundle().apply {
        putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(datos)
}

/** Abre encima el diálogo para conectar la cuenta de Telegram: por QR, por número y código, y con la contraseña de dos pasos. */
fun entrarTelegram(app: App) {
    // The overlay is built through `app.encima`. `capa` identifies this particular layer, so it
    // can later be told apart from layers opened above it.
    app.encima("Volver") { capa ->
        val estadoE = remember { mutableStateOf(Telegram.Estado.NADA) }
        var e by estadoE
        var porNumero by remember { mutableStateOf(false) }
        var numero by remember { mutableStateOf("") }
        var codigo by remember { mutableStateOf("") }
        var contrasena by remember { mutableStateOf("") }
        // Starts as an empty string rather than null. The display check treats both the same, so
        // no message is shown at first.
        val dichoE = remember { mutableStateOf<String?>("") }
        var dicho by dichoE
        val rojoE = remember { mutableStateOf(false) }
        var rojo by rojoE

        // Cierra el diálogo solo si sigue siendo la capa de arriba
        fun cerrarEste() {
            // Compares by identity with the last layer. If another overlay has opened on top, this
            // dialog stays open rather than closing the wrong one.
            if (app.capas.lastOrNull() === capa) app.cerrarEncima()
        }

        // Lanza un paso del inicio de sesión y refleja su estado o su fallo
        fun hacer(f: suspend () -> Telegram.Estado) {
            // Each sign-in step runs in the app scope. Its resulting state replaces `e`, and its
            // `fallo` text becomes the message, shown in red when it is non-empty.
            app.nav.alcance.launch {
                try {
                    val estado = f()
                    e = estado
                    dicho = estado.fallo
                    rojo = estado.fallo.length > 0
                    // Once signed in, `Telegram.alDentro` runs before the dialog closes, and only
                    // then does the user see "Telegram conectado.".
                    if (estado.dentro) {
                        Telegram.alDentro()
                        cerrarEste()
                        app.avisar("Telegram conectado.")
                    }
                } catch (ex: Exception) {
                    // A thrown exception leaves `e` unchanged, so the same step stays on screen
                    // with the error shown in red below it.
                    dicho = "No se pudo: " + ex.message
                    rojo = true
                }
            }
        }

        // Runs once each time the dialog opens and waits until the session is in (a scanned QR
        // too); if a session already exists, the dialog closes at once.
        LaunchedEffect(Unit) { conectarTelegram(app, dichoE, rojoE, estadoE, capa) }

        // The branch is chosen in this order: two-step password, code, phone entry, QR with a
        // non-empty code, and otherwise a waiting line. So while the state is "codigo" or
        // "contrasena", `porNumero` is ignored.
        Dialogo("Conectar Telegram", 560f) {
            Texto(
                "Se crea una sesión exclusiva de esta app, guardada solo en este dispositivo.",
                13f, Piel.TENUE
            )
            if (e.estado == "contrasena") {
                Texto("Tu cuenta usa verificación en dos pasos. Introduce la contraseña.", 14f)
                // A hint line appears only when Telegram supplied a non-empty hint.
                if (e.pista.length > 0) {
                    Nota("Pista: " + e.pista, 12f)
                }
                Linea {
                    // Pressing enter in the field runs the same step as the Entrar button.
                    Campo(
                        "Contraseña de la verificación en dos pasos", contrasena, { contrasena = it }, 360f,
                        permitirEscribir = true, secreto = true,
                        alEntrar = { hacer { Telegram.contrasena(contrasena) } }
                    )
                }
                NavFila(clave = "entrar") {
                    Boton("Entrar", { hacer { Telegram.contrasena(contrasena) } }, Icons.Rounded.Key, Estilo.ROSA)
                }
            } else if (e.estado == "codigo") {
                Texto("Se ha enviado un código a tu app de Telegram.", 14f)
                Linea {
                    Campo(
                        "Código de Telegram", codigo, { codigo = it }, 240f,
                        permitirEscribir = true, numerico = true,
                        alEntrar = { hacer { Telegram.codigo(codigo) } }
                    )
                }
                NavFila(clave = "entrar") {
                    Boton("Entrar", { hacer { Telegram.codigo(codigo) } }, Icons.Rounded.Key, Estilo.ROSA)
                    // From the code step, going back to QR clears the phone mode and also asks
                    // Telegram for a new QR.
                    Boton("Entrar con QR", {
                        porNumero = false
                        hacer { Telegram.qr() }
                    }, Icons.Rounded.QrCode, Estilo.CONTORNO)
                }
            } else if (porNumero) {
                Linea {
                    Campo(
                        "Tu número (con prefijo: +34...)", numero, { numero = it }, 320f, permitirEscribir = true,
                        alEntrar = { hacer { Telegram.numero(numero) } }
                    )
                }
                NavFila(clave = "entrar") {
                    Boton(
                        "Enviar código", { hacer { Telegram.numero(numero) } },
                        Icons.AutoMirrored.Rounded.Send, Estilo.ROSA
                    )
                    // From phone entry this only flips the mode, without calling `Telegram.qr()`.
                    // The QR shows only if the current state is already "qr" with a code;
                    // otherwise the waiting line shows.
                    Boton("Entrar con QR", { porNumero = false }, Icons.Rounded.QrCode, Estilo.CONTORNO)
                }
            } else if (e.estado == "qr" && e.qr.length > 0) {
                Qr(
                    e.qr,
                    "Telegram en el móvil → Ajustes → Dispositivos → Vincular un dispositivo, y escanéalo."
                )
                NavFila(clave = "entrar") {
                    // Switches to phone entry. This takes effect because a "qr" state has no
                    // higher-priority branch.
                    Boton("Entrar con el número", { porNumero = true }, Icons.Rounded.Phone, Estilo.CONTORNO)
                }
            } else {
                Texto("Conectando con Telegram…", 14f, Piel.TENUE)
            }
            // A message, either an error or information, is shown below whichever step is active.
            if (!dicho.isNullOrEmpty()) {
                Texto(dicho.orEmpty(), 13f, if (rojo) Piel.ROJO else Piel.TENUE)
            }
            NavFila(clave = "volver") {
                // Volver closes the top layer directly rather than going through `cerrarEste`.
                Boton("Volver", { app.cerrarEncima() }, Icons.AutoMirrored.Rounded.ArrowBack, Estilo.TENUE)
            }
        }
    }
}
