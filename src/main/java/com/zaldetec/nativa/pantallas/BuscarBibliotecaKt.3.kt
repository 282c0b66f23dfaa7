package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Campo
import com.zaldetec.nativa.ui.Dictado
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// ── Pantalla Buscar ───────────────────────────────────────────────────────────

// Anula la búsqueda en curso: cancela su trabajo y abre un pedido nuevo, así las respuestas
// del pedido anterior se ignoran.
private fun anularBusqueda(trabajo: MutableState<Job?>) {
    trabajo.value?.cancel()
    Busqueda.pedido = Busqueda.pedido + 1
    // The flags are cleared here instead of being left to the cancelled job, so no spinner or AI
    // state stays on screen.
    Busqueda.buscando = false
    Busqueda.conIa = false
}

// Lanza una búsqueda nueva de `t`, cancelando antes la que esté en curso.
private fun buscarDe(app: App, trabajo: MutableState<Job?>, t: String) {
    trabajo.value?.cancel()
    // The job runs in app.nav.alcance, not in composition, so it outlives this screen; that is why
    // leaving the screen must cancel it. Only the latest job is kept in trabajo.
    trabajo.value = app.nav.alcance.launch { buscarYa(t, true) }
}

// Al salir de la pantalla se anula la búsqueda en curso.
private fun DisposableEffectScope.alSalir(app: App, trabajo: MutableState<Job?>): DisposableEffectResult =
    onDispose { anularBusqueda(trabajo) }

@Composable
private fun ColumnScope.PantallaBuscarContenido(medidas: Medidas, cargando: Boolean, error: String, app: App, trabajo: MutableState<Job?>) {
    Column(
        Modifier.padding(start = medidas.margen.dp, top = 20.dp, end = medidas.margen.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (medidas.movil) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Texto("Buscar", 24f, Piel.TEXTO, FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                NavFila(clave = "explorar") { botonExplorar(app) }
            }
        } else {
            Texto("Buscar", 30f, Piel.TEXTO, FontWeight.ExtraBold)
        }

        NavFila(clave = "campo") { campoBuscar(medidas, app, trabajo) }
        val e = Busqueda.enlace
        if (e != null) TarjetaEnlace(app, e)
        // The label is hidden while a link card is shown or results are loading.
        if (Busqueda.buscado.isNotEmpty() && Busqueda.enlace == null && !cargando) {
            Texto("Buscando «${Busqueda.buscado}»", 15f, Piel.TEXTO, FontWeight.SemiBold)
        }
        if (Busqueda.entendido.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Filled.AutoAwesome, null, Modifier.size(14.dp), tint = Piel.ROSA)
                Texto(Busqueda.entendido, 13f, Piel.ROSA, recortar = false)
            }
        }
        if (error.isNotEmpty()) Texto(error, 13f, Piel.TENUE)
        if (Busqueda.falloIa.isNotEmpty()) {
            Texto("La IA no ha contestado (${Busqueda.falloIa}). Resultados por título.", 12f, Piel.AMARILLO)
        }
        // Aviso discreto (no es error) cuando la búsqueda fue solo por título por no tener clave.
        if (Busqueda.avisoIa) Texto("Para buscar describiendo lo que quieres ver, pon tu clave de IA en Ajustes → Cuenta → Conexiones.", 12f, Piel.TENUE)
    }

    // Filas de la búsqueda mostrada ([Busqueda.mostrado]), en el orden fijo de [Busqueda.orden].
    if (Busqueda.enlace == null && !cargando) Busqueda.hallado?.let { hallado ->
        key(hallado) {
            val orden = Busqueda.orden
            // Row keys are "mostrado|clave", so only rows of the search on screen match. For
            // example, "dune|nuestro" matches when mostrado is "dune". Keys with no row are
            // dropped.
            val filas = orden.mapNotNull { clave -> Busqueda.filas["${Busqueda.mostrado}|$clave"] }
            // If "nuestro" is not in orden, corte is -1, so no row goes before the strips and all
            // of them go after.
            val corte = orden.indexOf("nuestro")   // las filas anteriores a "nuestro" van antes de las tiras
            filas.filter { orden.indexOf(it.clave) < corte }.forEach { FilaDeAddonVista(app, it) }
            TiraDeCarteles(app, hallado, hallado.pelis, "Películas")
            TiraDeCarteles(app, hallado, hallado.series, "Series")
            Bloque("Personas", hallado.personas.size) { seccionPersonas(hallado, app) }
            // This is the complement of the earlier group, so each row is drawn exactly once,
            // either before or after the strips.
            filas.filter { it !in filas.filter { o -> orden.indexOf(o.clave) < corte } }.forEach { FilaDeAddonVista(app, it) }
        }
    }
    Box(Modifier.height(30.dp))   // un poco de aire al final
}

@Composable
private fun RowScope.botonExplorar(app: App) {
    Boton("Explorar", { irAExplorar(app) }, Icons.Filled.Tune, Estilo.CONTORNO)
}

private fun irAExplorar(app: App) { app.ir(Vista.Explorar) }

@Composable
private fun RowScope.campoBuscar(medidas: Medidas, app: App, trabajo: MutableState<Job?>) {
    val texto = Busqueda.texto
    // On mobile the field fills the row minus both margins and 16 extra. For example, ancho 400
    // and margen 16 give 352. Other layouts use a fixed 620.
    val ancho = if (medidas.movil) (medidas.ancho - medidas.margen * 2 - 16).toFloat() else 620f
    val placeholder = "Películas, series, actores, directores..."
    val icono = Icons.Filled.Search
    val vacio = Busqueda.texto.isEmpty() && Busqueda.buscado.isEmpty()
    // Dictado.pendiente is cleared once focus is taken, so auto-focus happens only once per
    // request.
    Campo(
        "Buscar", texto, { alEscribir(app, trabajo, it) }, ancho, placeholder,
        descripcion = "Campo de búsqueda", leadingIcon = icono, onSubmit = { soltar(app, trabajo, true) },
        enabled = vacio, recuerdaSiempre = true, autoEnfoque = Dictado.pendiente,
        alAutoEnfocar = { Dictado.pendiente = false },
    )
}

@Composable
private fun seccionPersonas(hallado: Hallado, app: App) {
    // identityHashCode gives each Hallado object its own key. A new search rewinds the list even
    // when its results look the same.
    RejillaOFila("Personas", wrap = true, rebobinarKey = "Personas|${System.identityHashCode(hallado)}") {
        hallado.personas.forEach { p -> TarjetaActor(p) { app.ir(Vista.Ficha("persona|$p") { contenidoDePersona(p, Medidas(480)) }) } }
    }
}
