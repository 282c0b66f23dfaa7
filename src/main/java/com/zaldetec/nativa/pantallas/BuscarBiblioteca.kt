package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.addons.EnlaceSuelto
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Log
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Fila de los chips de tipo de la biblioteca, navegable como una fila.
@Composable
private fun FilaTipos(chips: @Composable (Boolean) -> Unit) {
    NavFila("tipo", gap = 8.dp) { chips(false) }
}

// Cabecera de una sección de la biblioteca: título, número de obras y, si la
// sección no acaba en una tarjeta "ver todas", el botón para verlas todas.
@Composable
private fun CabeceraSeccion(
    titulo: String,
    obras: List<Obra>,
    verTodasAlFinal: Boolean,
    mostradas: Int,
    tipo: String,
) {
    Texto(titulo, 20f, Piel.TEXTO, FontWeight.Bold)
    Texto(conMiles(obras.size), 13f, Piel.TENUE)
    // Shown only when there is no trailing card, so exactly one "see all" entry appears when works
    // are hidden.
    if (!verTodasAlFinal && obras.size > mostradas) {
        Boton(
            "Ver todas (${obras.size})",
            { verTodas(mostradas, obras, tipo) },
            Icons.AutoMirrored.Filled.ArrowForward,
            Estilo.TENUE,
        )
    }
}

// Carteles de una sección; "ver más" crece dentro de la fila hasta su tope.
@Composable
private fun SeccionBiblioteca(
    obras: List<Obra>,
    mostradas: Int,
    mostradasPorTipo: SnapshotStateMap<String, Int>,
    tipo: String,
    verTodasAlFinal: Boolean,
    titulo: String,
    app: App,
) {
    obras.take(mostradas).forEach { obra ->
        key(obra.clave) {
            Cartel(obra, enFila = true) { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }
        }
    }
    if (obras.size > mostradas && mostradas < filaTope()) {
        // Growth is capped: with a step of 10, 15 shown and a cap of 20, the row shows 20, and the
        // button then disappears.
        CajaVerMas(false) { mostradasPorTipo[tipo] = min(filaMas() + mostradas, filaTope()) }
    }
    if (verTodasAlFinal && obras.size > mostradas) {
        TarjetaVerTodo("$titulo: ver todas") { verTodas(mostradas, obras, tipo) }
    }
}

// Abre la lista completa del tipo, empezando tras lo ya mostrado.
private fun verTodas(mostradas: Int, obras: List<Obra>, tipo: String) {
    // The start is clamped to the list size, so with 20 shown and only 12 works the full list
    // starts at 12.
    EnBiblioteca.desde = min(mostradas, obras.size)
    EnBiblioteca.tipo = tipo
}

// Lista de carteles que crece con "ver más".
@Composable
private fun MasBiblioteca(obras: List<Obra>, mostradas: MutableIntState, app: App) {
    obras.take(mostradas.intValue).forEach { obra ->
        key(obra.clave) {
            Cartel(obra, enFila = true) { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) }
        }
    }
    if (obras.size > mostradas.intValue) {
        // Unlike the row, this list has no cap; take() simply stops at the list size.
        CajaVerMas(false) { mostradas.intValue = filaMas() + mostradas.intValue }
    }
}

@Composable
fun PantallaBuscar(app: App) {
    val m = LocalMedidas.current
    // La búsqueda en vuelo: una nueva sustituye a la anterior.
    val trabajo = remember { mutableStateOf<Job?>(null) }

    // ¿Lo escrito parece un enlace todavía sin reconocer?
    val enlace = Busqueda.enlace == null && EnlaceSuelto.pareceEnlace(Busqueda.texto)

    // Rótulo de estado del pie; vacío si no hay nada que decir.
    val estado = when {
        // Order matters: a recognized link silences the status, and link-like text wins over the
        // short-text hint.
        Busqueda.enlace != null -> ""
        enlace -> "Enlace incompleto: sigue escribiendo o pégalo entero."
        Busqueda.texto.isEmpty() && Busqueda.buscado.isEmpty() && !Busqueda.buscando ->
            if (!Disponibles.cartelesEncendidos())
                "Escribe para buscar películas, series y personas. Las disponibles se resaltan."
            else "Escribe para buscar películas, series y personas."
        Busqueda.texto.isNotEmpty() && Busqueda.texto.trim().length < 2 -> "Sigue escribiendo..."
        Busqueda.conIa -> "Buscando con IA…"
        Busqueda.buscando -> "Buscando…"
        totalVisto() > 0 -> totalVisto().let { if (it == 1) "1 resultado" else "$it resultados" }
        // Rows still searching for the shown query keep the "searching" label even after the main
        // search has ended.
        Busqueda.filas.values.any { it.n == Busqueda.mostrado && it.estado == "buscando" } -> "Buscando…"
        Busqueda.buscado.isNotEmpty() -> "Nada con ese nombre."
        else -> ""
    }

    // Al salir de la pantalla, anula lo que esté en vuelo.
    DisposableEffect(Unit) {
        onDispose { anularBusqueda(trabajo) }
    }

    Column(Modifier.fillMaxSize().rebote().correVertical("buscar").hueco()) {
        NavColumna("buscar") {
            Column(verticalArrangement = Arrangement.spacedBy(m.gap)) {
                SeccionTitulo("Buscar", conDivisor = false)
                Campo(
                    valor = Busqueda.texto,
                    onCambio = { alEscribir(app, trabajo, it) },
                    placeholder = "Escribe, pega una URL o un .torrent...",
                )
            }
            // Pie: con un enlace, el botón «Ver ya»; si no, el rótulo de estado.
            if (enlace || Busqueda.enlace != null) {
                FilaAcciones { Boton("Ver ya", onClick = { VerEnlaceSuelto.desdeBuscador(app) }, estilo = Estilo.PRIMARIO) }
            } else if (estado.isNotEmpty()) {
                BarraEstado(estado)
            }
        }
    }

    // Al abrir la pantalla, el foco va a la búsqueda.
    LaunchedEffect(Unit) {
        app.nav.enfocar("buscar")
    }
}

/** Al escribir: un enlace pegado se reconoce y se abre sin buscar; si no es un
 *  enlace, se busca el texto tras una breve pausa. */
private fun alEscribir(app: App, trabajo: MutableState<Job?>, nuevo: String) {
    // The previous text is kept before overwriting so that pegado() can compare old and new and
    // tell a real paste from typing.
    val antes = Busqueda.texto
    Busqueda.texto = nuevo
    // Every keystroke cancels the pending search first, so a stale query never runs after the text
    // has changed.
    trabajo.value?.cancel()
    val suelto = EnlaceSuelto.reconocer(nuevo)
    Busqueda.enlace = suelto
    if (suelto == null && !EnlaceSuelto.pareceEnlace(nuevo)) {
        // Below two trimmed characters nothing is launched, which matches the "Sigue
        // escribiendo..." status.
        if (nuevo.trim().length >= 2) {
            trabajo.value = app.nav.alcance.launch {
                // Debounce: a search starts only once the text has stayed unchanged for 350 ms,
                // since any newer keystroke cancels this job during the wait.
                delay(350)
                buscarYa(nuevo.trim())
            }
        }
    } else {
        // Recognized or link-like text never searches, and anything already in flight is
        // cancelled.
        anularBusqueda(trabajo)
        // Solo un pegado real de un enlace no dudoso se abre directamente.
        if (suelto != null && suelto !is EnlaceSuelto.Dudoso && EnlaceSuelto.pegado(antes, nuevo)) {
            Log.info("PlayerStream", "Buscar: enlace pegado (${suelto::class.java.simpleName}): se abre sin buscar")
            Busqueda.abiertoAlPegar = nuevo.trim()
            abrirEnlaceSuelto(app, suelto)
        }
    }
}
