/*
 * Builds the full-screen Ajustes dialog and the pieces its sections share. abrirAjustes opens
 * PantallaAjustes on top with a starting tab, and on close rebuilds the app if any control set the
 * global cambiado flag. Each tab composes its own boxes, and these hand their slow work (account
 * linking, key checks, updates, caches, addon changes) to coroutines on app.nav.alcance or a
 * remembered scope. The results come back through MutableState values that the UI reads. Most
 * controls save at once and set cambiado, while guardarAlParar holds back text fields until typing
 * pauses.
 */
package com.zaldetec.nativa.pantallas

import com.zaldetec.nativa.tv.AjustesTv
import kotlin.math.roundToInt
import com.zaldetec.nativa.datos.Aparato
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.OpenInBrowser
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Policy
import androidx.compose.material.icons.rounded.ToggleOff
import androidx.compose.material.icons.rounded.ToggleOn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.key
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import android.content.ClipboardManager
import android.content.Context
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.ui.Avatares
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.addons.app.AddonsApp
import com.zaldetec.nativa.catalogo.Notas
import com.zaldetec.nativa.catalogo.Tvdb
import com.zaldetec.nativa.datos.Actualizaciones
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.AlSalir
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Copia
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.datos.Datos
import com.zaldetec.nativa.datos.Mantenimiento
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Sincro
import com.zaldetec.nativa.motor.MotorTorrent
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Reloj
import com.zaldetec.nativa.ui.Selector
import com.zaldetec.nativa.ui.TEMAS
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.TituloParte
import com.zaldetec.nativa.ui.grupoDeCristal
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Algo de los ajustes ha cambiado mientras estaban abiertos: al cerrarlos se rehace la app. */
var cambiado by mutableStateOf(false)

/** Se está saliendo de la cuenta (el botón no vuelve a lanzarlo). */
var saliendo by mutableStateOf(false)

// Las pestañas de Ajustes: clave y nombre.
private val PESTANAS = listOf(
    "cuenta" to "Cuenta", "conexiones" to "Conexiones", "addons" to "Addons", "catalogos" to "Catálogos",
    "metadatos" to "Metadatos y búsqueda", "reproduccion" to "Reproductor", "apariencia" to "Apariencia",
    "soporte" to "Soporte",
)

/** Abre Ajustes encima, en la pestaña [tab] (o la primera) y con el foco en [foco] si se da. */
fun abrirAjustes(app: App, tab: String?, foco: String? = null) {
    // An unknown or null tab falls back to the first entry, so a tab of "apariencia" opens
    // Apariencia and a tab of "x" opens Cuenta.
    val inicial = PESTANAS.firstOrNull { it.first == tab }?.first ?: PESTANAS.first().first
    // The default focus key "pestaña $inicial" is the same label the tab chip in PantallaAjustes
    // carries, so the starting tab's chip gets the focus. cambiado is reset before rehacer, so the
    // next opening starts clean.
    app.encima(foco ?: "pestaña $inicial", alCerrar = {
        // Con algo cambiado se vuelve a componer todo con lo nuevo.
        if (cambiado) { cambiado = false; app.rehacer() }
    }) { PantallaAjustes(app, inicial) }
}

/**
 * The selected tab lives only in this composition and starts at inicial. Each tab's key is matched
 * in the when below.
 */
@Composable
private fun PantallaAjustes(app: App, inicial: String) {
    val medidas = LocalMedidas.current
    var pestana by remember { mutableStateOf(inicial) }
    // Ancho del contenido, sin los márgenes.
    val ancho = minOf(medidas.ancho - 2 * medidas.margen, 960f)
    Dialogo("Ajustes", pantallaCompleta = true) {
        Column(Modifier.fillMaxSize().padding(horizontal = medidas.margen.dp, vertical = 12.dp)) {
            // The first row holds the back button and one chip per tab. It wraps when it does not
            // fit the screen.
            NavFilaPartida(nombre = "pestañas de ajustes", espacio = 8.dp) {
                Boton("Volver", { app.cerrarEncima() }, Icons.AutoMirrored.Rounded.ArrowBack, Estilo.ICONO)
                // Each chip's etiqueta "pestaña <clave>" is the focus key that abrirAjustes
                // targets.
                for ((clave, nombre) in PESTANAS) Chip(nombre, pestana == clave, { pestana = clave }, etiqueta = "pestaña $clave")
            }
            // The navigation group name includes the current tab key, so each tab is its own
            // group. The content scrolls vertically inside a column capped at 960 dp.
            NavColumna(
                Modifier.widthIn(max = 960.dp).padding(top = 12.dp).verticalScroll(rememberScrollState()),
                nombre = "ajustes $pestana", espacio = 12.dp,
            ) {
                // Any key not listed, including "soporte", falls to the support tab.
                when (pestana) {
                    "cuenta" -> PestanaCuenta(app)
                    "conexiones" -> {
                        CajaClaves()
                        CajaDebrid()
                        TituloParte("Seguimiento", Icons.Rounded.Sync)
                        SeguimientoEnConexiones(app, ancho)
                        TituloParte("Telegram", Icons.Rounded.Send)
                        TelegramEnConexiones(app, ancho)
                        UsenetEnConexiones(app, ancho)
                        AjustesTv(app, ancho)
                    }
                    "addons" -> {
                        AnadirDesdeMovil(app)
                        AddonsInstalados(app, ancho)
                        LocalEnAddons(app, ancho)
                        BotsEnAddons(app, ancho)
                        AddonsApp.CajasEnAjustes(app, ancho)
                    }
                    "catalogos" -> AjustesCatalogos(app, ancho)
                    "metadatos" -> MetadatosYBusqueda(app, ancho)
                    "reproduccion" -> PestanaReproductor(app)
                    "apariencia" -> PestanaApariencia()
                    else -> PestanaSoporte(app)
                }
            }
        }
    }
}

// ── Cuenta ────────────────────────────────────────────────

@Composable
private fun PestanaCuenta(app: App) {
    // perfil can be null. The profile box then shows "Sin perfil" and hides the avatar button.
    val ctx = LocalContext.current
    val perfil = Perfiles.actual
    CajaConexion("Perfil", Icons.Rounded.Person) {
        Texto(perfil?.nombre ?: "Sin perfil", 15f)
        if (perfil != null) Linea {
            BotonTexto("Crear mi avatar", Icons.Rounded.Face) {
                // Without the creator plan, the button only shows the plan notice and returns.
                if (!Planes.creador()) { Planes.avisar(app, Planes.Que.CREADOR); return@BotonTexto }
                // The callback gets the new avatar data. Only the profile with the same id is
                // replaced in the list; the others are copied as they are.
                app.crearAvatar(perfil.propio) { paco ->
                    // El perfil con su avatar nuevo, guardado con los demás; la cara pasa a ser la propia.
                    val lista = Perfiles.lista.map { if (it.id == perfil.id) it.copy(propio = paco, avatar = Avatares.PROPIO) else it }
                    // The whole profile list is written as {"perfiles": [...]}. After the save
                    // completes, the list is reloaded and the same profile is entered again so the
                    // new avatar shows. If the id is gone after the reload, nothing is entered.
                    Datos.guardar("perfiles", { _ ->
                        // Guardado: se vuelve a leer la lista y a entrar en el perfil, ya con su avatar.
                        Perfiles.cargar(false)
                        Perfiles.lista.firstOrNull { it.id == perfil.id }?.let { Perfiles.entrar(it) }
                    }) { JSONObject().put("perfiles", JSONArray(lista.map { it.json() })) }
                    // The flag is set as soon as the save is requested, not when it finishes.
                    cambiado = true
                }
            }
        }
    }
    CajaConexion("Cuenta", Icons.Rounded.Sync) {
        // Keyed on Cuenta.version, so the saved account is read again whenever that version
        // changes, for example after linking or logging out.
        val guardada = remember(Cuenta.version) { Cuenta.guardada() }
        if (guardada != null) {
            Nota("Conectada como ${guardada.optString("usuario")} en ${guardada.optString("servidor")}.", 13f, Piel.VERDE)
            Linea {
                BotonTexto("Traer mis datos", Icons.Rounded.CloudDownload) {
                    // The account is confirmed with null as the third argument, which brings the
                    // account's data to this device.
                    app.nav.alcance.launch { confirmarLaCuentaCoroutine(Cuenta, app, null) }
                }
                BotonTexto("Salir de la cuenta", Icons.AutoMirrored.Rounded.Logout, Piel.ROJO) {
                    // The global saliendo flag is set before the coroutine starts, so pressing
                    // again while logging out does nothing. After logout the callback marks a
                    // change and moves focus from the vanished button to «Conectar una cuenta».
                    if (!saliendo) {
                        saliendo = true
                        // Fuera de la cuenta su caja cambia: el foco pasa a «Conectar una cuenta».
                        app.nav.alcance.launch { salirDeLaCuenta({ cambiado = true; enfocarTrasQuitar(app, emptyList(), "Salir de la cuenta", "Conectar una cuenta") }, app, Sincro, Cuenta) }
                    }
                }
                BotonTexto("Aviso de privacidad", Icons.Rounded.Policy, Piel.TENUE) {
                    // The privacy text is loaded from the connected account's own server address.
                    verTexto(app, "Aviso de privacidad") { verPrivacidadCarga(guardada.optString("servidor"), it) }
                }
            }
            AprobarOtroDispositivo(app)
        } else {
            Nota("Con una cuenta, tus perfiles, ajustes y biblioteca van contigo a cada dispositivo.")
            Linea { BotonTexto("Conectar una cuenta", Icons.Rounded.Link) { conectarCuenta(app) } }
        }
    }
    CajaConexion("Copia de la biblioteca", Icons.Rounded.Save) {
        Nota("Guarda la biblioteca de este perfil en un archivo, o junta a ella una copia guardada.")
        Linea {
            BotonTexto("Guardar una copia", Icons.Rounded.Save) {
                // With no current profile the button does nothing, since the copy is named after
                // the profile.
                val nombre = perfil?.nombre ?: return@BotonTexto
                app.nav.alcance.launch { exportarBiblioteca(app, Copia, ctx, nombre) }
            }
            BotonTexto("Recuperar una copia", Icons.Rounded.Restore, Piel.TENUE) {
                app.nav.alcance.launch {
                    // Copies are searched on the IO dispatcher. The list shows each copy's first
                    // element, and the chosen index i is passed back with the same copias list.
                    val copias = withContext(Dispatchers.IO) { Copia.buscar(ctx) }
                    if (copias.isEmpty()) { app.avisar("No hay copias guardadas."); return@launch }
                    app.lista("Copias", copias.map { it.first }, -1, alElegir = { i ->
                        app.nav.alcance.launch { importarCopia(app, Copia, ctx, copias, i) }
                    })
                }
            }
        }
    }
}

/** Aprueba desde aquí el código que enseña otro dispositivo al vincularse con esta cuenta. */
@Composable
private fun AprobarOtroDispositivo(app: App) {
    // All five states are local to this block. pide is non-null while an approval is running,
    // hecho marks success, and dice and rojo hold the last message and whether it is an error.
    val codigo = remember { mutableStateOf("") }
    val pide = remember { mutableStateOf<Pair<String, String>?>(null) }
    val hecho = remember { mutableStateOf(false) }
    val dice = remember { mutableStateOf("") }
    val rojo = remember { mutableStateOf(false) }
    Nota("¿Otro dispositivo enseña un código para entrar en tu cuenta? Escríbelo aquí y apruébalo.")
    Linea {
        // Editing the code clears hecho, so the «Aprobado» note disappears as soon as a new code
        // is typed.
        Campo("Código del otro dispositivo", codigo.value, { codigo.value = it; hecho.value = false }, 240f, permitirEscribir = true)
        BotonTexto("Aprobar", Icons.Rounded.Link) {
            // El otro dispositivo solo enseña su código: con él se nombra el vínculo que se aprueba.
            val k = codigo.value.trim()
            // A blank code, or a press while an approval is still running, is ignored. The code is
            // trimmed first, so "  " counts as blank.
            if (k.isEmpty() || pide.value != null) return@BotonTexto
            pide.value = k to k
            dice.value = ""; rojo.value = false
            app.nav.alcance.launch {
                completarVinculacion(Cuenta, k, pide, hecho, app, dice, rojo)
                // Only on success is the request cleared and the field emptied. Otherwise the code
                // stays in the field for another try.
                if (hecho.value) { pide.value = null; codigo.value = "" }
            }
        }
    }
    // Success takes precedence: while hecho is true, any message in dice is not shown.
    if (hecho.value) Nota("Aprobado: el otro dispositivo ya entra en tu cuenta.", 13f, Piel.VERDE)
    else if (dice.value.isNotEmpty()) Nota(dice.value, 13f, if (rojo.value) Piel.ROJO else Piel.TENUE)
}

/** Diálogo para vincular la cuenta con un código desde otro dispositivo. */
fun conectarCuenta(app: App, alConectar: (() -> Unit)? = null) {
    // As in abrirAjustes, the first argument of encima is the focus key for the new layer.
    app.encima("dirección del servidor") {
        val usado = remember { mutableStateOf("") }
        val codigo = remember { mutableStateOf("") }
        val estado = remember { mutableStateOf("") }
        val rojo = remember { mutableStateOf(false) }
        val conClave = remember { mutableStateOf(false) }
        // These states start with defaults and are all handed to conectarCuentaServidor, which
        // fills them in as the server answers. The last three are typed Any? to match
        // guardarSiToca.
        val modoRegistro = remember { mutableStateOf("abierto") }
        val pideInvitacion = remember { mutableStateOf(false) }
        val hayCorreo = remember { mutableStateOf(false) }
        val correoObligatorio = remember { mutableStateOf(false) }
        val elegido = remember { mutableStateOf<Any?>(null) }
        val guardarOtro = remember { mutableStateOf<Any?>(false) }
        val otroNombre = remember { mutableStateOf<Any?>("") }
        Dialogo("Conectar una cuenta", 560f) {
            NavColumna(nombre = "conectar cuenta", espacio = 12.dp) {
                // Each edit is trimmed, so the address never keeps surrounding spaces.
                Linea { Campo("Dirección del servidor", usado.value, { usado.value = it.trim() }, 420f, "https://…", true) }
                // The pairing code only appears once the server has issued one. The user approves
                // it from a device that already has the account.
                if (codigo.value.isNotEmpty()) {
                    Nota("Aprueba este código desde un dispositivo que ya tenga la cuenta:", 13f, Piel.TEXTO)
                    Texto(codigo.value, 30f)
                }
                if (estado.value.isNotEmpty()) Nota(estado.value, 13f, if (rojo.value) Piel.ROJO else Piel.TENUE)
                Linea {
                    BotonTexto("Vincular con código", Icons.Rounded.Link) {
                        app.nav.alcance.launch {
                            // The typed address is passed twice, together with the states the
                            // connection step updates.
                            conectarCuentaServidor(
                                app, alConectar, usado, codigo, estado, rojo, conClave, modoRegistro, pideInvitacion,
                                hayCorreo, correoObligatorio, usado.value, usado.value, Cuenta, elegido, guardarOtro, otroNombre,
                            )
                        }
                    }
                    BotonTexto("Cancelar", Icons.AutoMirrored.Rounded.ArrowBack, Piel.TENUE) { app.cerrarEncima() }
                }
            }
        }
    }
}

/** Pregunta antes de salir de la cuenta con cambios sin subir; true = salir igualmente. */
suspend fun App.preguntarAlSalir(aviso: AlSalir.Aviso): Boolean {
    // The question is shown on the main thread. This function then suspends until r is completed
    // with the answer, which is true to log out anyway.
    val r = CompletableDeferred<Boolean>()
    withContext(Dispatchers.Main) { preguntarAlSalirCorrutina(this@preguntarAlSalir, r, aviso) }
    return r.await()
}

/**
 * Con un servidor propio elegido ([elegido] es [otro]) y la casilla de guardarlo marcada, lo apunta
 * en este aparato con su nombre (o su dirección) junto a los que ya hubiera.
 */
fun guardarSiToca(
    otro: String, servidor: String, cuenta: Cuenta,
    elegido: MutableState<Any?>, guardarOtro: MutableState<Any?>, otroNombre: MutableState<Any?>,
) {
    // Nothing is saved unless the chosen server equals otro and guardarOtro holds exactly Boolean
    // true.
    if (elegido.value != otro || guardarOtro.value != true) return
    // A null or blank name falls back to the server address. For example, "  " becomes servidor.
    val nombre = otroNombre.value?.toString()?.trim().orEmpty().ifEmpty { servidor }
    // Earlier saved servers are read as a map with string keys. A missing or non-map value gives
    // an empty map.
    val antes = (Aparato.valores["servidores"] as? Map<*, *>)?.mapKeys { it.key.toString() }.orEmpty()
    // Map plus pair keeps every other server and replaces any entry with the same normalised URL
    // key, so saving the same server twice updates its name.
    Aparato.poner("servidores", antes + (cuenta.url(servidor) to nombre))
}

// ── Conexiones ────────────────────────────────────────────

@Composable
private fun CajaClaves() {
    // This scope belongs to the composition, so a key check in progress is cancelled when the box
    // leaves the screen.
    val alcance = rememberCoroutineScope()
    CajaConexion("Claves", Icons.Rounded.Key) {
        Nota("Tus propias claves de TMDB, TVDB y MDBList (valoraciones). Sin ellas se usan las de la app.")
        for ((clave, nombre) in listOf("tmdb_clave" to "TMDB", "tvdb_clave" to "TVDB", "mdblist_clave" to "MDBList")) {
            // State is remembered per key name, so each of the three fields keeps its own text.
            // Each starts from the stored key, or empty.
            var valor by remember(clave) { mutableStateOf(Comunes.clave(clave) ?: "") }
            var dice by remember(clave) { mutableStateOf("") }
            // The key is saved a second after typing stops. A blank or all-space entry is stored
            // as null, which makes the app use its built-in key again.
            val pendiente = guardarAlParar(clave, valor) { Comunes.poner(clave, it.trim().ifEmpty { null }); cambiado = true }
            Linea {
                Campo("Clave de $nombre", valor, { valor = it }, 420f, "Clave API", true)
                BotonTexto("Comprobar", Icons.Rounded.Key, Piel.TENUE) {
                    // Any pending save is written before the check, so the key checked is also the
                    // key stored.
                    pendiente.ya()
                    dice = "Comprobando…"
                    alcance.launch {
                        // Each check returns true, false or null. The MDBList check is the else
                        // branch.
                        val vale = when (clave) {
                            "tmdb_clave" -> suspendTmdbVale(valor.trim())
                            "tvdb_clave" -> suspendTvdbVale(valor.trim())
                            else -> suspendNotasVale(valor.trim())
                        }
                        // null means the check itself failed, as distinct from the service
                        // rejecting the key.
                        dice = when (vale) { true -> "Vale."; false -> "$nombre no acepta esa clave."; null -> "No se ha podido comprobar." }
                    }
                }
            }
            // The message sits under its own field and only appears after a check.
            if (dice.isNotEmpty()) Nota(dice)
        }
    }
}

@Composable
private fun CajaDebrid() {
    CajaConexion("Debrid", Icons.Rounded.CloudDownload) {
        Nota("La clave API de tu servicio debrid: sus enlaces salen primero y sin esperas.")
        for ((id, nombre) in Debrid.NOMBRES) {
            // Each field starts from the stored key for that service id, or empty.
            var valor by remember(id) { mutableStateOf(Debrid.claves()[id] ?: "") }
            // Keys go into the "debrid" map under the service id, a second after typing stops.
            guardarAlParar(id, valor) { Comunes.ponerEnMapa("debrid", id, it); cambiado = true }
            Linea { Campo("Clave de $nombre", valor, { valor = it }, 420f, "Clave API", true) }
            // A key obtained with the PIN is written into this field's state, so guardarAlParar
            // saves it like a typed key.
            if (id == "alldebrid") PinAllDebrid { valor = it }
        }
    }
}

/** AllDebrid sin pegar la clave: pide un PIN, lo enseña con su dirección y espera a que se apruebe (la clave se guarda al llegar). */
@Composable
private fun PinAllDebrid(alTener: (String) -> Unit) {
    val alcance = rememberCoroutineScope()
    // The code, address and message come from CodigoAD, which the coroutine below writes. On TV a
    // QR of the address is also shown.
    CodigoAD.codigo?.let { p -> Texto(p, 30f); Nota(CodigoAD.web); QrSiToca("AllDebrid", CodigoAD.web) }
    if (CodigoAD.dice.isNotEmpty()) Nota(CodigoAD.dice)
    // The button is hidden while a code is waiting for approval, so only one attempt runs from it
    // at a time.
    if (CodigoAD.codigo == null) Linea {
        BotonTexto("Conectar AllDebrid con un PIN", Icons.Rounded.Link) {
            // Each press takes a new attempt number. Only the attempt that still matches it clears
            // the code at the end, so a newer attempt's code is not wiped by an older one
            // finishing.
            val vez = ++CodigoAD.vez
            alcance.launch {
                try {
                    val (p, url, dura) = Debrid.allDebridCodigo()
                    CodigoAD.codigo = p; CodigoAD.web = url; CodigoAD.dice = ""
                    // The first value of dura is in seconds. With 600, polling stops 600 000 ms
                    // from now.
                    CodigoAD.hasta = System.currentTimeMillis() + dura.first * 1000L
                    var clave: String? = null
                    // Polls every five seconds until a key arrives or the deadline passes. The
                    // wait comes before each check, so the first check happens after 5 s.
                    while (clave == null && System.currentTimeMillis() < CodigoAD.hasta) { delay(5000); clave = Debrid.allDebridMirar(p, dura.second) }
                    clave?.let(alTener)
                    CodigoAD.dice = if (clave == null) "El PIN ha caducado." else "AllDebrid conectado."
                } catch (e: CancellationException) { CodigoAD.dice = ""; throw e
                } catch (e: Exception) { CodigoAD.dice = e.message ?: "No se ha podido conectar."
                } finally { if (CodigoAD.vez == vez) CodigoAD.codigo = null }
            }
        }
    }
}

// ── Addons ────────────────────────────────────────────────

/** Añade lo que haya en el portapapeles (la dirección de un addon, una lista o un bot) y dice cómo ha ido. */
@Composable
fun BotonAnadirLoCopiado(app: App) {
    val ctx = LocalContext.current
    BotonTexto("Añadir lo copiado", Icons.Rounded.ContentPaste) {
        val portapapeles = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Only the first clip item is used, coerced to text. No clipboard service, no clip or no
        // items gives an empty string.
        val copiado = portapapeles?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
        app.nav.alcance.launch { suspendAnadirDesdePortapapeles(copiado, app) }
    }
}

/** Una caja por addon instalado: su nombre, subir y bajar, comprobar, activar o desactivar y quitar. */
@Composable
private fun AddonsInstalados(app: App, ancho: Float) {
    NavColumna(nombre = "addons: lista propia", espacio = 12.dp) {
        // Keying by URL keeps each addon's composition state with its addon when the list is
        // reordered.
        for (p in Addons.lista) key(p.url) {
            val nombre = Addons.nombre(p)
            NavColumna(
                Modifier.fillMaxWidth().grupoDeCristal(RoundedCornerShape(14.dp), true)
                    .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp)).padding(10.dp, 8.dp, 10.dp, 10.dp),
                nombre = "caja addon:${p.url}", entera = true, espacio = 8.dp,
            ) {
                // The button row is named "addon:<url>", and each button's label extends it. That
                // label is how focus finds the same button again after a move or removal.
                DatosYBotones(ancho, "addon:${p.url}", { modifier ->
                    Column(modifier.padding(start = 6.dp).alpha(if (p.desactivado) 0.5f else 1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Texto(nombre, 15f, Piel.TEXTO, FontWeight.SemiBold, lineas = 1)
                        Texto(Addons.sitio(p.url), 12f, Piel.TENUE, lineas = 1)
                        if (p.desactivado) Texto("Desactivado", 12f, Piel.TENUE, lineas = 1)
                    }
                }) {
                    // mover returns false at the top or bottom of the list. Only a real move marks
                    // a change and moves focus to the same button in its new place.
                    Boton("Subir", { if (Addons.mover(p.url, -1)) { cambiado = true; app.nav.alcance.launch { enfocarAddonLuego(app, "addon:${p.url}: subir") } } },
                        Icons.Rounded.ArrowUpward, Estilo.ICONO, "addon:${p.url}: subir")
                    Boton("Bajar", { if (Addons.mover(p.url, 1)) { cambiado = true; app.nav.alcance.launch { enfocarAddonLuego(app, "addon:${p.url}: bajar") } } },
                        Icons.Rounded.ArrowDownward, Estilo.ICONO, "addon:${p.url}: bajar")
                    Boton("Comprobar", { app.nav.alcance.launch { suspendComprobarAddon(app, Addons, p) } }, Icons.Rounded.Sync, Estilo.ICONO, "addon:${p.url}: comprobar")
                    // Label, icon and notice are chosen from the addon's current disabled state.
                    Boton(if (p.desactivado) "Activar" else "Desactivar", {
                        Addons.ponerDesactivado(p.url, !p.desactivado)
                        cambiado = true
                        app.avisar(nombre + if (p.desactivado) ": activado." else ": desactivado.")
                    }, if (p.desactivado) Icons.Rounded.ToggleOff else Icons.Rounded.ToggleOn, Estilo.TENUE, "addon:${p.url}: activar")
                    BotonQuitarAddon(app, nombre, p.url, "addon:${p.url}: quitar", false) {
                        // The focus target is computed from the list before the addon is removed.
                        // It falls back to the list's group name when no other remove button is
                        // left.
                        enfocarTrasQuitar(app, Addons.lista.map { "addon:${it.url}: quitar" }, "addon:${p.url}: quitar", "addons: lista propia")
                        Addons.quitar(p.url)
                        cambiado = true
                        app.avisar("$nombre: quitado.")
                    }
                }
            }
        }
    }
}

// ── Reproductor ───────────────────────────────────────────

@Composable
private fun PestanaReproductor(app: App) {
    // null means the size is not known yet, and the note shows «…» until it is filled.
    val ocupa = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(Unit) { ActualizarOcupado(ocupa).invoke() }
    CajaConexion("Torrents", Icons.Rounded.Download) {
        // The box is checked when the stored "aviso_torrents" flag is false, so the stored value
        // is always the inverse of the box.
        Casilla(
            "Avisar antes del primer torrent sin debrid", !Ajustes.si("aviso_torrents"),
            { Ajustes.poner("aviso_torrents", !it); cambiado = true }, etiqueta = "Torrents sin debrid",
        )
        Nota("Mientras ves un torrent, tu dispositivo también comparte trozos del vídeo con otras personas.")
        // shr 20 divides by 1 048 576, so 52 428 800 shows as 50 MB.
        Nota("Caché de torrents: " + (ocupa.value?.let { "${it shr 20} MB" } ?: "…"))
        Linea {
            BotonTexto("Borrar la caché de torrents", Icons.Rounded.DeleteSweep, Piel.TENUE) {
                // The clear step gets the same state, so it can update the size shown.
                app.nav.alcance.launch { BorrarCacheTorrents(app, ocupa).invoke() }
            }
        }
    }
}

// ── Apariencia ────────────────────────────────────────────

@Composable
private fun PestanaApariencia() {
    CajaConexion("Tema", Icons.Rounded.Face) {
        // The default theme is "burdeos". An unknown stored key gives index −1 in the selector.
        val puesto = Ajustes.texto("tema", "burdeos")
        Selector("Tema", TEMAS.map { it.nombre }, TEMAS.indexOfFirst { it.clave == puesto }, { i ->
            Ajustes.poner("tema", TEMAS[i].clave)
            // The new theme is applied to Piel at once and is also stored for the rebuild on
            // close.
            Piel.poner(TEMAS[i].clave)
            cambiado = true
        })
        Casilla("Tráiler en la portada", Ajustes.si("trailer_portada"), { Ajustes.poner("trailer_portada", it); cambiado = true })
        val reloj = Ajustes.texto("reloj", "no")
        // Each clock option is a pair: the first value is stored, and the second is shown.
        Selector("Reloj", Reloj.OPCIONES.map { it.second }, Reloj.OPCIONES.indexOfFirst { it.first == reloj }, { i ->
            Ajustes.poner("reloj", Reloj.OPCIONES[i].first)
            cambiado = true
        })
    }
}

// ── Soporte ───────────────────────────────────────────────

@Composable
private fun PestanaSoporte(app: App) {
    val ctx = LocalContext.current
    // nueva is the version found, apk is the downloaded file, and bajando is the download
    // percentage, or null when no download is running. dice pairs a message with whether it is an
    // error.
    val nueva = remember { mutableStateOf<Actualizaciones.Nueva?>(null) }
    val apk = remember { mutableStateOf<File?>(null) }
    val bajando = remember { mutableStateOf<Int?>(null) }
    val dice = remember { mutableStateOf("" to false) }
    val version = remember { Actualizaciones.instalada(ctx) }
    CajaConexion("Actualizaciones", Icons.Rounded.SystemUpdate) {
        Nota("Versión instalada: $version", 13f, Piel.TEXTO)
        Linea {
            BotonTexto("Buscar una versión nueva", Icons.Rounded.SystemUpdate) {
                app.nav.alcance.launch { mirarActualizacion(Actualizaciones, ctx, Actualizaciones.direccion(), nueva, apk, dice) }
            }
            val n = nueva.value
            // Download is offered only when a new version is known, no file is ready and no
            // download is running.
            if (n != null && apk.value == null && bajando.value == null) BotonTexto("Descargar ${n.version}", Icons.Rounded.CloudDownload) {
                // Setting 0 before launching hides the download button at once and shows
                // «Descargando… 0 %».
                bajando.value = 0
                app.nav.alcance.launch { descargarActualizacion(Actualizaciones, ctx, n, bajando, apk, dice) }
            }
            val archivo = apk.value
            if (archivo != null) BotonTexto("Instalar", Icons.Rounded.InstallMobile) {
                // instalar writes its notice into this local state synchronously. The notice is
                // then copied into dice so it is shown below.
                val aviso = mutableStateOf<Pair<String, Boolean>?>(null)
                instalar(app, Actualizaciones, aviso, archivo)
                aviso.value?.let { dice.value = it }
            }
        }
        bajando.value?.let { Nota("Descargando… $it %") }
        if (dice.value.first.isNotEmpty()) Nota(dice.value.first, 12f, if (dice.value.second) Piel.ROJO else Piel.TENUE)
    }
    CajaConexion("Registro", Icons.Rounded.Send) {
        val nota = remember { mutableStateOf("") }
        val mandando = remember { mutableStateOf(false) }
        Nota("Si algo falla, manda el registro al soporte con una nota de lo que pasó, o guárdalo en un archivo.")
        Linea { Campo("Qué ha pasado", nota.value, { nota.value = it }, 520f, "Nota para el soporte", true) }
        Linea {
            BotonTexto("Mandar el registro", Icons.Rounded.Send) {
                // mandando blocks another send until the send step clears it.
                if (!mandando.value) {
                    mandando.value = true
                    app.nav.alcance.launch { AcercaMandarRegistro(app, Mantenimiento, version, nota, mandando).invoke() }
                }
            }
            BotonTexto("Guardar el registro", Icons.Rounded.Save, Piel.TENUE) {
                app.nav.alcance.launch { AcercaGuardarRegistro(app, Mantenimiento, ctx).invoke() }
            }
            BotonTexto("Ver el registro", Icons.Rounded.Article, Piel.TENUE) { verTexto(app, "Registro") { verRegistroCarga(it) } }
        }
    }
    CajaConexion("Caché", Icons.Rounded.DeleteSweep) {
        // Lo que ocupa (sin los torrents); -1 si no se pudo contar.
        val ocupa = remember { mutableStateOf(-1L) }
        LaunchedEffect(Unit) { cargarOcupado(ctx, ocupa) }
        Nota("Borra las imágenes y datos guardados para ir más rápido; se vuelven a traer al usarlos. La app vuelve a empezar." +
            (if (ocupa.value >= 0) " Ocupa ${ocupa.value shr 20} MB." else ""))
        Linea {
            BotonTexto("Borrar la caché", Icons.Rounded.DeleteSweep, Piel.TENUE) {
                app.nav.alcance.launch { reiniciarApp(app, Mantenimiento, ctx) }
            }
            // Lo borrado se guarda aparte unas horas: se puede volver a poner.
            if (remember { Mantenimiento.hayCopia(ctx) }) BotonTexto("Recuperar la caché del ${Mantenimiento.fechaCopia(ctx)}", Icons.Rounded.Restore, Piel.TENUE) {
                app.nav.alcance.launch { restaurarYReiniciar(app, Mantenimiento, ctx) }
            }
        }
    }
}

/** Abre encima un texto largo que pone [cargar] (hasta que llega, «Cargando…»). */
private fun verTexto(app: App, titulo: String, cargar: suspend (MutableState<String?>) -> Unit) {
    app.encima("Cerrar") {
        val texto = remember { mutableStateOf<String?>(null) }
        // The loader writes into texto. Until it does, «Cargando…» is shown.
        LaunchedEffect(Unit) { cargar(texto) }
        val alto = LocalMedidas.current.alto
        val desliza = rememberScrollState()
        val alcance = rememberCoroutineScope()
        Dialogo(titulo, 900f) {
            NavColumna(nombre = titulo, espacio = 12.dp) {
                // Con el mando, ARRIBA y ABAJO desplazan el texto mientras quede por donde ir.
                Enfocable("texto $titulo", alTecla = { dir ->
                    val paso = (desliza.viewportSize * 0.8f).toInt()
                    when {
                        // Each key press scrolls 80% of the visible height, so a 500 px view moves
                        // 400 px. The key is consumed only while there is room to scroll that way;
                        // at the top or bottom it returns false.
                        dir == Dir.ARRIBA && desliza.value > 0 -> { alcance.launch { desplazarArriba(desliza, paso) }; true }
                        dir == Dir.ABAJO && desliza.value < desliza.maxValue -> { alcance.launch { desplazarAbajo(desliza, paso) }; true }
                        else -> false
                    }
                }) { _ ->
                    Column(Modifier.heightIn(max = (alto * 0.6f).dp).verticalScroll(desliza)) {
                        // The text column is capped at 60% of the screen height. The text is shown
                        // as it is, without translation.
                        Texto(texto.value ?: "Cargando…", 12f, Piel.TEXTO, traducir = false)
                    }
                }
                Boton("Cerrar", { app.cerrarEncima() }, Icons.AutoMirrored.Rounded.ArrowBack, Estilo.TENUE)
            }
        }
    }
}

/** Instala el APK descargado; si no se puede, lo dice en [dice]. */
internal fun instalar(app: App, actualizaciones: Actualizaciones, dice: MutableState<Pair<String, Boolean>?>, file: File) {
    val actividad = app.actividad
    // The error notice is used both when there is no activity and when the install call returns
    // false.
    if (actividad == null || !actualizaciones.instalar(actividad, file)) dice.value = "Permite instalar apps de esta fuente y pulsa otra vez «Instalar»." to true
}

// ── Piezas de las secciones ───────────────────────────────

/** Botón con icono y texto de las secciones de Ajustes; [color] tiñe el texto. */
@Composable
fun BotonTexto(texto: String, icono: ImageVector, color: Color? = null, onClick: () -> Unit) {
    // Every button in the sections uses the outline style. With a null color, Boton's default text
    // color is kept.
    Boton(texto, onClick, icono, Estilo.CONTORNO, colorTexto = color)
}

/** Una línea de controles que parte a la siguiente si no cabe. */
@Composable
fun Linea(contenido: @Composable FlowRowScope.() -> Unit) {
    NavFilaPartida(espacio = 8.dp, contenido = contenido)
}

/** Caja de cristal de una conexión: título con icono y su contenido debajo. */
@Composable
fun CajaConexion(titulo: String, icono: ImageVector, contenido: @Composable ColumnScope.() -> Unit) {
    NavColumna(
        Modifier.fillMaxWidth().grupoDeCristal(RoundedCornerShape(14.dp), true)
            .border(1.dp, Piel.BORDE, RoundedCornerShape(14.dp)).padding(12.dp),
        nombre = "caja $titulo", espacio = 8.dp,
    ) {
        TituloParte(titulo, icono)
        contenido()
    }
}

/** En la tele, donde no se abre la web, el QR de [url] para abrirla en el móvil. */
@Composable
fun QrSiToca(titulo: String, url: String) {
    // Only on TV is the QR drawn. Elsewhere this shows nothing.
    if (LocalMedidas.current.tv) Qr(url, titulo)
}

/** Botón que abre en el navegador la dirección que da [url]; en la tele no se muestra. */
@Composable
fun BotonWeb(app: App, url: () -> String, texto: String, descripcion: String) {
    // The address is read only when the button is pressed, so it can change between compositions.
    if (!LocalMedidas.current.tv) Boton(texto, { abrirWeb(app, url()) }, Icons.Rounded.OpenInBrowser, Estilo.CONTORNO, etiqueta = descripcion)
}

/** Casilla con su explicación debajo. */
@Composable
fun CheckFila(titulo: String, sub: String?, marcado: Boolean, onCambio: (Boolean) -> Unit) {
    Casilla(titulo, marcado, onCambio)
    // A null or empty explanation adds no note.
    if (!sub.isNullOrEmpty()) Nota(sub)
}

/** Raya fina con [margen] dp a cada lado. */
@Composable
fun SeparadorFino(margen: Int) {
    HorizontalDivider(Modifier.padding(horizontal = margen.dp), thickness = 0.5.dp, color = Piel.BORDE)
}

/**
 * Los datos de una caja a la izquierda y sus botones a la derecha; si no caben en [ancho], los
 * botones van debajo. [etiqueta] nombra la fila de botones.
 */
@Composable
fun DatosYBotones(ancho: Float, etiqueta: String, datos: @Composable (Modifier) -> Unit, botones: @Composable RowScope.() -> Unit) {
    // Below 560 the data takes the full width and the buttons go on a row underneath. From 560 up,
    // both share one row, with the data taking all the space the buttons leave.
    if (ancho < 560f) {
        datos(Modifier.fillMaxWidth())
        NavFila(nombre = etiqueta, espacio = 6.dp, contenido = botones)
    } else {
        NavFila(Modifier.fillMaxWidth(), nombre = etiqueta, espacio = 6.dp) {
            datos(Modifier.weight(1f))
            botones()
        }
    }
}

/**
 * Guarda [valor] con [guardar] un segundo después de dejar de cambiar, y al salir si quedaba algo.
 * [clave] identifica lo que se edita: con otra clave se empieza de nuevo.
 */
@Composable
fun guardarAlParar(clave: Any?, valor: String, guardar: (String) -> Unit): ClavePendiente {
    // A new ClavePendiente is made only when clave changes. The latest text and save function are
    // written into it on every composition, so a delayed save always uses current values.
    val p = remember(clave) { ClavePendiente(valor) }
    p.escrito = valor
    p.guardar = guardar
    // Keyed on the text: each edit cancels the running wait and starts a new one, so the save
    // happens one second after the last change.
    LaunchedEffect(p, valor) {
        delay(1000)
        p.ya()
    }
    // Keyed on p, so the disposable is rebuilt when clave changes and when the field leaves the
    // screen.
    DisposableEffect(p) { ClavePendienteDisposable(p) }
    return p
}

/** El paso del deslizador (de [desde] a [desde] + [pasos] - 1) que cae en la posición [x] de un ancho de [ancho] px. */
internal fun deslizadorAPunto(pasos: Int, desde: Int, x: Float, ancho: Int): Int =
    desde + (x / ancho.coerceAtLeast(1) * (pasos - 1)).roundToInt().coerceIn(0, pasos - 1)
