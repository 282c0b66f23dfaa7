package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.ConexionUsenet
import com.zaldetec.nativa.addons.Debrid
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Cuenta
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Hueco
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.TituloParte
import kotlinx.coroutines.launch

@Composable
private fun HuecoUsenet() { Hueco(6.dp) }

/** Un tic de color tras una prueba. */
internal fun bien() = Pair("Bien", Piel.VERDE)
internal fun mal(txt: String) = Pair(txt, Piel.ROJO)

/** Parte de Usenet en las conexiones: proveedor, los indexadores (cada uno con su clave API) y Easynews.
 *  Sin nada (ni proveedor ni indexadores ni cuenta) queda plegada tras un botón "Configurar Usenet". */
@Composable
internal fun UsenetEnConexiones(app: App, f: Float) {
    // Si no hay nada → queda recogida tras "Configurar Usenet".
    var abierto by remember { mutableStateOf(ConexionUsenet.hayAlgo()) }
    TituloParte("Usenet", Icons.Default.Dns)
    if (!abierto) {
        Nota("Tu proveedor de Usenet, tus indexadores o Easynews.")
        Linea { Boton("Configurar Usenet", { abierto = true }, Icons.Default.ExpandMore, Estilo.CONTORNO, etiqueta = "Abrir Usenet") }
        return
    }

    CajaConexion("Proveedor de Usenet", Icons.Default.Dns) { ProveedorUsenet(app, f) }
    CajaConexion("Indexadores", Icons.Default.Search) { IndexadoresUsenet(app, f) }
    CajaConexion("Easynews", Icons.Default.Cloud) { EasynewsAjustes(app, f) }

    // Recomputed only when Cuenta.version changes.
    remember(Cuenta.version) { Cuenta.lineaBajoClave() }?.let { Nota(it, tamano = 12f, color = Piel.AMARILLO) }
    // Folding is offered only while nothing is configured. abierto is set from hayAlgo() once, at
    // first composition.
    if (!ConexionUsenet.hayAlgo()) Linea { Boton("Plegar", { abierto = false }, Icons.Default.ExpandLess, Estilo.TENUE, etiqueta = "Plegar Usenet") }
}

@Composable
/** Proveedor de Usenet: servidor, puerto, TLS, cuenta y conexiones. Vacío = se usa el de tu Premiumize
 *  o tu TorBox si los tienes. */
private fun ProveedorUsenet(app: App, f: Float) {
    Nota("Para ver lo que encuentran tus indexadores. Usa las conexiones de tu plan.")
    val actual = remember { ConexionUsenet.proveedor() }
    var servidor by remember { mutableStateOf(actual?.servidor ?: "") }
    var puerto by remember { mutableStateOf((actual?.puerto ?: 563).toString()) }
    var tls by remember { mutableStateOf(actual?.tls ?: true) }
    var usuario by remember { mutableStateOf(actual?.usuario ?: "") }
    var clave by remember { mutableStateOf(actual?.contrasena ?: "") }
    var conex by remember { mutableStateOf((actual?.conexiones ?: 8).toString()) }
    var estado by remember { mutableStateOf(Pair("", Piel.TENUE)) }
    // Blank server means no provider. An unparsable or out-of-range port falls back to 563;
    // connections are clamped to 1..100 and default to 8, so "0" becomes 1 and "250" becomes 100.
    // The password is not trimmed.
    fun ahora() = if (servidor.isBlank()) null else ConexionUsenet.Proveedor(
        servidor.trim(), puerto.trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: 563,
        tls, usuario.trim(), clave, conex.trim().toIntOrNull()?.coerceIn(1, 100) ?: 8,
    )
    // Guarda al parar de escribir; sin servidor y sin nada guardado no toca nada.
    val guardado = guardarAlParar(Unit, listOf(servidor, puerto, tls.toString(), usuario, clave, conex).joinToString("\u0001")) {
        val p = ahora()
        // With a blank server but a provider already stored, this stores null and clears it. With
        // nothing stored, a blank form writes nothing.
        if (p != null || ConexionUsenet.proveedor() != null) { ConexionUsenet.ponerProveedor(p); cambiado = true }
    }
    // Sin proveedor: aviso de qué servicio se usa en su lugar.
    val claves = remember { Debrid.claves() }
    val conPremiumize = !claves["premiumize"].isNullOrBlank()
    val conTorbox = !claves["torbox"].isNullOrBlank()
    val sinProv = servidor.isBlank()
    // Premiumize takes precedence when both keys exist. The keys are read once, but sinProv
    // follows the live field, so the notes react to typing.
    if (sinProv && conPremiumize) {
        Nota("Sin proveedor puesto, se usa el Usenet de tu Premiumize.", tamano = 12f, color = Piel.VERDE)
        Linea { Boton("Probar Premiumize", { estado = Pair("Probando…", Piel.TENUE)
            app.nav.alcance.launch { estado = probarPremiumize() } }, Icons.Default.NetworkCheck, Estilo.CONTORNO, etiqueta = "Probar el Usenet de Premiumize") }
    } else if (sinProv && conTorbox) {
        Nota("Sin proveedor, lo que encuentren tus indexadores lo baja tu TorBox (hay que esperar).", tamano = 12f)
    }
    // Usenet de TorBox: si tienes TorBox y aún no es tu proveedor, botón para ponérselo de un toque.
    if (conTorbox && servidor.trim() != "nntp.torbox.app") {
        Linea { Boton("Usar mi TorBox", { servidor = "nntp.torbox.app"; puerto = "563"; tls = true; conex = "10"
            estado = Pair("Pon tu usuario y contraseña de Usenet de TorBox (no la clave API).", Piel.TENUE) }, Icons.Default.Cloud, Estilo.CONTORNO, etiqueta = "Usar el Usenet de TorBox") }
    }
    Linea { Campo("Servidor", servidor, { servidor = it }, f, "news.ejemplo.com", true,
        descripcion = "Servidor de Usenet") }
    Linea {
        // Digits only, at most 5, so "99999" can be typed, but ahora() swaps it for 563.
        Campo("Puerto", puerto, { puerto = it.filter(Char::isDigit).take(5) }, 120f, null, true, numerico = true,
            descripcion = "Puerto de Usenet")
        Campo("Conexiones", conex, { conex = it.filter(Char::isDigit).take(3) }, 140f, null, true, numerico = true,
            descripcion = "Conexiones de Usenet")
    }
    Linea { Casilla("Conexión segura (TLS)", tls, {
        tls = it
        // Only the standard pair is swapped (119 plain, 563 TLS); a custom port is kept as typed.
        puerto = when {
            it && puerto == "119" -> "563"
            !it && puerto == "563" -> "119"
            else -> puerto
        }
    }, etiqueta = "TLS de Usenet") }
    Linea { Campo("Usuario", usuario, { usuario = it }, f, permitirEscribir = true, descripcion = "Usuario de Usenet") }
    Linea { Campo("Contraseña", clave, { clave = it }, f, permitirEscribir = true, secreto = true, descripcion = "Contraseña de Usenet") }
    Linea { Boton("Probar", {
        guardado.ya()
        val p = ahora()
        if (p == null) { estado = mal("Falta el servidor"); return@Boton }
        estado = Pair("Probando…", Piel.TENUE)
        app.nav.alcance.launch { estado = probarProveedor(p) }
    }, Icons.Default.NetworkCheck, Estilo.CONTORNO, etiqueta = "Probar el proveedor de Usenet") }
    LineaDePrueba(estado)
}

/** Indexadores newznab: varios, cada uno con su nombre, su dirección y su clave API. */
@Composable
private fun IndexadoresUsenet(app: App, f: Float) {
    Nota("Buscadores newznab (NZBGeek, DrunkenSlug, Prowlarr, NZBHydra2…): su dirección y su clave API.")
    // Copia editable; se guarda al parar de escribir.
    val lista = remember { mutableStateListOf<ConexionUsenet.Indexador>().apply { addAll(ConexionUsenet.indexadores()) } }
    // Must stay the same size as lista, one status per row by index; every add or remove on lista
    // is mirrored here.
    val tocas = remember { mutableStateListOf<InfoTexto?>().apply { repeat(lista.size) { add(Pair("", Piel.TENUE)) } } }
    val firma = lista.joinToString("\u0002") { "${it.nombre}\u0001${it.url}\u0001${it.clave}" }
    val guardado = guardarAlParar(Unit, firma) {
        val guardados = ConexionUsenet.indexadores()
        // Compara solo los que tienen dirección con lo guardado; si difieren, guarda y avisa.
        val aGuardar = lista.filter { it.url.isNotBlank() }
        // Rows without an address are left out of the comparison, so adding an empty row alone
        // triggers no save; when a save does happen, the whole list goes, empty rows included.
        if (aGuardar != guardados) { ConexionUsenet.ponerIndexadores(lista.toList()); cambiado = true }
    }

    lista.forEachIndexed { i, it ->
        key(i) {
            if (i > 0) HuecoUsenet()
            // The bound check covers a callback that arrives after a removal shortened the list;
            // rows are keyed by index, so later rows shift down one slot.
            Linea { Campo("Nombre (opcional)", it.nombre, { n -> if (i < lista.size) lista[i] = lista[i].copy(nombre = n) }, f, permitirEscribir = true,
                texto = "Indexador ${i + 1}: nombre", descripcion = "Indexador ${i + 1}: nombre") }
            Linea { Campo("Dirección del indexador", it.url, { n -> if (i < lista.size) lista[i] = lista[i].copy(url = n) }, f,
                "https://api.nzbgeek.info", true, descripcion = "Indexador ${i + 1}: dirección") }
            Linea { Campo("Clave API", it.clave, { n -> if (i < lista.size) lista[i] = lista[i].copy(clave = n) }, f, "Clave API", true, secreto = true, descripcion = "Indexador ${i + 1}: clave") }
            // Entered from above or below by «Probar», the first on screen, not by the nearest in x.
            NavFilaPartida(espacio = 8.dp, elegido = 0) {
                Boton("Probar", {
                    guardado.ya()
                    // The row may be gone by the time the click is handled.
                    val ix = lista.getOrNull(i) ?: return@Boton
                    if (ix.url.isBlank()) { tocas[i] = mal("Falta la dirección"); return@Boton }
                    tocas[i] = Pair("Probando…", Piel.TENUE)
                    app.nav.alcance.launch { indexadoresUsenetComprobar(i, tocas, ix) }
                }, Icons.Default.NetworkCheck, Estilo.CONTORNO, etiqueta = "Probar el indexador ${i + 1}")
                Boton("Quitar", {
                    // Removal is stored at once, and olvidar() drops the pending debounced save so
                    // it does not fire again for the same state.
                    // Rows are keyed by index: the next row takes this slot and its «Quitar» keeps the
                    // focus; only the last row's goes, so the focus moves to the row above or «Añadir».
                    if (i == lista.lastIndex) enfocarTrasQuitar(app, lista.indices.map { "Quitar el indexador ${it + 1}" },
                        "Quitar el indexador ${i + 1}", "Añadir un indexador")
                    lista.removeAt(i); tocas.removeAt(i)
                    ConexionUsenet.ponerIndexadores(lista.toList()); guardado.olvidar()  // ya guardado: nada pendiente
                    cambiado = true
                }, Icons.Default.DeleteOutline, Estilo.TENUE, etiqueta = "Quitar el indexador ${i + 1}")
            }
            tocas.getOrNull(i)?.let { LineaDePrueba(it) }
        }
    }
    if (lista.isEmpty()) Nota("Ninguno todavía.", tamano = 12f)
    // El foco pasa al primer campo de la fila nueva, que puede caer bajo el borde.
    Linea { Boton("Añadir", { lista += ConexionUsenet.Indexador("", "", ""); tocas += Pair("", Piel.TENUE)
        app.nav.alcance.launch { enfocarAddonLuego(app, "Indexador ${lista.size}: nombre") } },
        Icons.Default.Add, Estilo.CONTORNO, etiqueta = "Añadir un indexador") }
}

@Composable
private fun EasynewsAjustes(app: App, f: Float) {
    Nota("Como un debrid: con tu cuenta, sus resultados salen en los enlaces.")
    // Read once; anything that is not a map counts as no saved account.
    val guardado = remember { Comunes.get("easynews") as? Map<*, *> }
    var usuario by remember { mutableStateOf(guardado?.get("usuario") as? String ?: "") }
    var contrasena by remember { mutableStateOf(guardado?.get("contrasena") as? String ?: "") }
    var estado by remember { mutableStateOf(Pair("", Piel.TENUE)) }
    // Guarda al parar de escribir: ponerEasynews y marca cambiado.
    val guardar = guardarAlParar(
        Unit,
        usuario + "\u0001" + contrasena,
    ) {
        // Saved as typed, even when both fields are empty; only the test trims the user.
        ConexionUsenet.ponerEasynews(ConexionUsenet.CuentaEasynews(usuario, contrasena)); cambiado = true
    }
    Linea { Campo("Usuario", usuario, { usuario = it }, f, permitirEscribir = true,
        descripcion = "Usuario de Easynews") }
    Linea { Campo("Contraseña", contrasena, { contrasena = it }, f, permitirEscribir = true, secreto = true,
        descripcion = "Contraseña de Easynews") }
    Linea { Boton("Probar", {
        guardar.ya()
        // The password is checked with isEmpty, so a password made only of spaces is accepted.
        if (usuario.isBlank() || contrasena.isEmpty()) { estado = mal("Faltan el usuario o la contraseña"); return@Boton }
        val cuenta = ConexionUsenet.CuentaEasynews(usuario.trim(), contrasena)
        estado = Pair("Probando…", Piel.TENUE)
        app.nav.alcance.launch {
            val r = ConexionUsenet.pingEasynews(cuenta)
            // A reason of "clave" means bad credentials; any other reason is shown to the user as
            // is.
            estado = when { r.ok -> bien(); r.razon == "clave" -> mal("Usuario o contraseña incorrectos"); else -> mal("Easynews no responde (${r.razon})") }
        }
    }, Icons.Default.NetworkCheck, Estilo.CONTORNO, etiqueta = "Probar Easynews") }
    LineaDePrueba(estado)
}

/** La línea del resultado de «Probar», traída a la vista cuando aparece o cambia (puede caer bajo el borde). */
@Composable
internal fun LineaDePrueba(estado: InfoTexto) {
    val traer = remember { BringIntoViewRequester() }
    LaunchedEffect(estado) { if (estado.first.isNotEmpty()) { withFrameNanos {}; traer.bringIntoView() } }
    if (estado.first.isNotEmpty()) Texto(estado.first, tam = 12f, color = estado.second, modifier = Modifier.bringIntoViewRequester(traer))
}

/** Prueba el Usenet de tu Premiumize. */
private suspend fun probarPremiumize(): InfoTexto {
    val dice = mutableStateOf<InfoTexto?>(null)
    proveedorUsenetComprobar(dice)
    return dice.value ?: bien()
}

/** Prueba el proveedor [p]: abre una conexión y entra con su cuenta. */
private suspend fun probarProveedor(p: ConexionUsenet.Proveedor): InfoTexto {
    val dice = mutableStateOf<InfoTexto?>(null)
    comprobarProveedorUsenet(p, dice)
    return dice.value ?: bien()
}
