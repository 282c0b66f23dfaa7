/*
 * Compose screens and dialogs for choosing a profile, gating entry behind the plan and the
 * parental PIN, creating that PIN and answering the empty-account transfer question. QuienVe and
 * menuPerfiles both send a chosen profile through entrarEnPerfil. entrarEnPerfil checks the plan
 * block first, then either enters at once or hands its entry lambda to pedirPin as the success
 * callback. The PIN dialogs and the transfer question are opened as overlays through app.encima
 * and closed with cerrarEncima. In preguntarTraslado a flag shared by the buttons and the close
 * callback decides whether closing counts as an answer.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.datos.Ajustes
import com.zaldetec.nativa.datos.Comunes
import com.zaldetec.nativa.datos.Perfil
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.datos.Pin
import com.zaldetec.nativa.datos.Planes
import com.zaldetec.nativa.datos.Traslado
import com.zaldetec.nativa.datos.enfocarCara
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.grupo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Avatar
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Dialogo
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * «¿Quién va a ver?»: los perfiles para elegir. Un perfil bloqueado por el plan no entra; uno que
 * pide PIN, solo con el PIN.
 */
@Composable
fun QuienVe(app: App) {
    // Como la bienvenida, la pantalla es la raíz del foco; luego el foco va a la cara de este aparato.
    val raiz = rememberGrupo(Tipo.COLUMNA, "quien", atrapaFoco = true)
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition. The root group is registered with nav before focus is moved.
    LaunchedEffect(Unit) { app.nav.poner(raiz); enfocarCara(app, Perfiles.elDeEsteAparato()) }
    Dentro(raiz) {
    Box(Modifier.fillMaxSize().padding(40.dp).grupo(raiz), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(28.dp)) {
            Texto("¿Quién va a ver?", 30f, Piel.TEXTO, FontWeight.Bold)
            // This is read again on every recomposition and only drives the lock icon.
            // entrarEnPerfil checks the block again at click time.
            val bloqueados = Planes.perfilesBloqueados()
            NavFila(clave = "perfiles", separacion = 24.dp) {
                Perfiles.lista.forEach { p ->
                    Enfocable(p.nombre.ifEmpty { "Perfil" }, onClick = { entrarEnPerfil(app, p) }) { _ ->
                        Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Avatar(p.avatar, p.nombre, 96.dp, p.propio)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // A profile with pinEntrar but no PIN set shows no lock.
                                // entrarEnPerfil also lets it in directly, so the icon matches
                                // what a click does.
                                if (p.id in bloqueados || (p.pinEntrar && Pin.hay()))
                                    Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), Piel.TENUE)
                                Texto(p.nombre, 15f, Piel.TEXTO, traducir = false)
                            }
                        }
                    }
                }
            }
        }
    }
    }
}

/** Entra en [p] si se puede: no si el plan lo bloquea; con PIN si lo pide. */
private fun entrarEnPerfil(app: App, p: Perfil) {
    // The plan block is checked before the PIN, so a blocked profile never reaches the PIN prompt.
    if (p.id in Planes.perfilesBloqueados()) {
        app.avisar("Este perfil está bloqueado: disponible con Lite+.", true)
        return
    }
    // Kept as a lambda so it can run at once or be passed to pedirPin. Ajustes is read only after
    // Perfiles.entrar, with "burdeos" and 0.0 as fallbacks.
    val entrar = {
        Perfiles.entrar(p)
        // Se aplica el tema guardado en los ajustes del perfil.
        Piel.poner(Ajustes.texto("tema", "burdeos"))
        Piel.ajustar(Ajustes.numero("tema_brillo", 0.0).toFloat(), Ajustes.numero("tema_viveza", 0.0).toFloat())
        app.suelta = null
    }
    // All three must hold to prompt. For example, pinEntrar true with a PIN set that was recently
    // validated enters without asking.
    if (p.pinEntrar && Pin.hay() && !Pin.reciente()) app.pedirPin("El perfil «${p.nombre}» pide el PIN.", entrar)
    else entrar()
}

/** El menú de perfiles: cambiar a otro o ir a «¿Quién va a ver?». */
fun menuPerfiles(app: App) {
    // When actual is null, no id equals null, so every profile is offered. The title then falls
    // back to "Perfiles".
    val actual = Perfiles.actual
    val opciones = Perfiles.lista.filter { it.id != actual?.id }.map { p ->
        App.Opcion(p.nombre, Icons.Filled.Person, traducir = false) { entrarEnPerfil(app, p) }
    } + App.Opcion("¿Quién va a ver?", Icons.Filled.People) { app.suelta = "quien" }
    // Profile names were built with traducir = false, so only the fixed strings are affected by
    // translation here.
    app.menu(actual?.nombre ?: "Perfiles", opciones, traducir = true)
}

/** Pide el PIN de control parental; con el PIN bueno se cierra y se hace [alAcertar]. */
fun App.pedirPin(texto: String, alAcertar: () -> Unit) {
    val app = this
    encima("pin") { _ ->
        val escrito = remember { mutableStateOf("") }
        // Shared by pressing Enter in the field and by Aceptar. The trailing Unit makes the
        // lambda's type () -> Unit instead of returning the launched Job.
        val comprobar = {
            app.nav.alcance.launch {
                // On a match the overlay closes before alAcertar runs. On a miss the field is
                // cleared and the dialog stays open for another try, with no limit on attempts in
                // this code.
                if (Pin.vale(escrito.value)) {
                    app.cerrarEncima()
                    alAcertar()
                } else {
                    escrito.value = ""
                    app.avisar("PIN incorrecto.", true)
                }
            }
            Unit
        }
        Dialogo(texto) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Campo("PIN", escrito.value, { escrito.value = it }, permitirEscribir = true,
                    caracteres = 8, alEntrar = comprobar, escribiendoAlEmpezar = true)
                NavFila(clave = "botones", separacion = 12.dp) {
                    Boton("Aceptar", comprobar, Icons.Filled.Check, Estilo.ROSA)
                    // Cancelling closes the overlay without calling alAcertar, so the guarded
                    // action, such as entering the profile, does not happen.
                    Boton("Cancelar", { app.cerrarEncima() }, Icons.Filled.Close, Estilo.CONTORNO)
                }
            }
        }
    }
}

/** Sin PIN puesto: pide uno nuevo (de 4 cifras o más), lo guarda y sigue con [alCrear]. */
fun App.pedirPinNuevo(alCrear: () -> Unit) {
    val app = this
    encima("pin") { _ ->
        val escrito = remember { mutableStateOf("") }
        // The explicit () -> Unit type is needed because the branches end in different
        // expressions, a call and a launch.
        val guardar: () -> Unit = {
            val pin = escrito.value.trim()
            if (pin.length < 4 || pin.any { !it.isDigit() }) {
                // The input is trimmed, then needs at least 4 characters, all digits. For example,
                // " 1234 " is saved as "1234" and "12a4" is rejected. Char.isDigit also accepts
                // digits from other scripts.
                app.avisar("El PIN va con 4 cifras o más.", true)
            } else {
                // The PIN is stored synchronously, before the coroutine that closes the dialog.
                Comunes.poner("pin_parental", pin)
                // The result of Pin.vale is not checked. The dialog closes and alCrear runs either
                // way.
                app.nav.alcance.launch {
                    // Recién puesto, cuenta como bien puesto.
                    Pin.vale(pin)
                    app.cerrarEncima()
                    alCrear()
                }
            }
        }
        Dialogo("Pon un PIN de control parental") {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Texto("Con él se abre lo bloqueado.", 14f, Piel.TENUE)
                Campo("PIN nuevo", escrito.value, { escrito.value = it }, permitirEscribir = true,
                    caracteres = 8, alEntrar = guardar, escribiendoAlEmpezar = true)
                NavFila(clave = "botones", separacion = 12.dp) {
                    Boton("Guardar", guardar, Icons.Filled.Check, Estilo.ROSA)
                    Boton("Cancelar", { app.cerrarEncima() }, Icons.Filled.Close, Estilo.CONTORNO)
                }
            }
        }
    }
}

/**
 * La cuenta a la que se ha entrado está vacía: se pregunta qué llevar de este dispositivo. Cerrarla
 * sin contestar la vuelve a sacar.
 */
fun preguntarTraslado(app: App) {
    // With no pending question, no dialog is opened at all.
    val pregunta = Traslado.pregunta ?: return
    // A plain mutable holder, not Compose state, created once per call outside the content.
    // Recomposition does not reset it, and setting it triggers no redraw.
    val respondido = Ref.BooleanRef()
    // This close callback launches preguntarTrasladoCorrutina only when neither button has set
    // respondido.
    app.encima("traer", {
        if (!respondido.element) app.nav.alcance.launch { preguntarTrasladoCorrutina(Traslado, app) }
    }) { _ ->
        val elegidas = remember { mutableStateOf(pregunta.partes.toSet()) }
        val trayendo = remember { mutableStateOf(false) }
        Dialogo("Tu cuenta está vacía") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Texto("¿Qué llevas de este dispositivo a la cuenta ${pregunta.usuario}?", 14f, Piel.TENUE)
                NavColumna(clave = "partes", separacion = 4.dp) {
                    // Each click toggles the part in or out of the set held in elegidas.
                    pregunta.partes.forEach { parte ->
                        Enfocable(parte, onClick = {
                            elegidas.value = if (parte in elegidas.value) elegidas.value - parte else elegidas.value + parte
                        }) { _ ->
                            Row(Modifier.padding(10.dp, 6.dp), verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // The check is always drawn, transparent when the part is
                                // unselected, so every row keeps the same width.
                                Icon(Icons.Filled.Check, null, Modifier.size(18.dp),
                                    if (parte in elegidas.value) Piel.ROSA else Color.Transparent)
                                // Capitalisation is for display only; elegidas keeps the original
                                // strings passed to responder.
                                Texto(parte.replaceFirstChar { it.uppercase() }, 15f)
                            }
                        }
                    }
                }
                NavFila(clave = "botones", separacion = 12.dp) {
                    // trayendo ignores repeated presses while a transfer runs and switches the
                    // label.
                    Boton(if (trayendo.value) "Trayendo…" else "Llevar", {
                        if (!trayendo.value) {
                            trayendo.value = true
                            // Set before the coroutine starts, so the cerrarEncima that follows is
                            // not treated as closing without answering.
                            respondido.element = true
                            app.nav.alcance.launch {
                                // responder gives back a message and a failure flag. The overlay
                                // closes after it returns, and an empty message shows no notice.
                                val (texto, fallo) = Traslado.responder(elegidas.value)
                                app.cerrarEncima()
                                if (texto.isNotEmpty()) app.avisar(texto, fallo)
                            }
                        }
                    }, Icons.Filled.Check, Estilo.ROSA)
                    Boton("Nada", {
                        // respondido is set before cerrarEncima so the close callback does not ask
                        // again. olvidar runs before the overlay closes.
                        respondido.element = true
                        Traslado.olvidar()
                        app.cerrarEncima()
                    }, Icons.Filled.Close, Estilo.CONTORNO)
                }
            }
        }
    }
}
