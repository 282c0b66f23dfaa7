@file:JvmName("SeccionesKt")

package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Progreso
import com.zaldetec.nativa.nav.Elemento
import com.zaldetec.nativa.nav.ElementoUi
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.telegram.Bots
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Vista
import kotlinx.coroutines.delay

// Fila de acciones de una cabecera: Reproducir, Más información y Tráiler.
@Composable
private fun RowScope.cabeceraCatalogoBotones(obra: Obra?, app: App, traduccion: String?, fondoTrailer: TrailerFondo) {
    // Recomputed when the work changes or Progreso.version moves, so the label and the episode to
    // play follow saved progress. Null when there is no work.
    val queVer = remember(obra?.clave, Progreso.version) {
        obra?.let { queVerDe(it.tipo, it.tmdb, it.titulo, null) }
    }
    // Also rekeyed on the addon and bot versions, so the button enables itself once a source that
    // has links appears.
    val hayEnlaces = remember(obra?.tipo, Addons.version, Bots.version) {
        obra != null && hayEnlaces(obra.tipo)
    }
    // With no work, the label falls back to "Reproducir" and the press does nothing. A long press
    // calls ver with true instead.
    Boton(queVer?.second ?: "Reproducir", {
        queVer?.let { ver(app, it.first) }
    }, Icons.Filled.PlayArrow, Estilo.BLANCO, "Reproducir", enabled = hayEnlaces, onPulsadoMas = {
        queVer?.let { ver(app, it.first, true) }
    }, grande = true)
    Boton("Más información", {
        obra?.let { app.ir(Vista.Ficha(it.tipo, it.tmdb)) }
    }, Icons.Filled.Info, Estilo.CONTORNO, grande = true)
    // Sin clave de tráiler el botón va apagado; con el fondo activo se amplía, si no se abre aparte.
    Boton("Tráiler", {
        // A null traduccion leaves the press inert, matching the disabled state below.
        traduccion?.let {
            if (fondoTrailer.activo) {
                // A missing title is passed as an empty string, never null.
                obra?.titulo.orEmpty().let { titulo -> enGrande(app, fondoTrailer, it, titulo) }
            } else {
                abrirTrailer(app, it, obra?.titulo.orEmpty())
            }
        }
    }, Icons.Filled.Movie, Estilo.CONTORNO, enabled = traduccion != null, grande = true)
}

// Botón del tráiler de fondo, solo cuando la cabecera está enfocada.
@Composable
private fun ColumnScope.cabeceraTrailerFondo(enfocada: Boolean, app: App, fondoTrailer: TrailerFondo, traduccion: String?, obra: Obra?) {
    // Leaving composition when unfocused removes the background trailer button from the header.
    if (!enfocada) return
    BotonTrailerFondo(app, fondoTrailer, traduccion, obra?.titulo.orEmpty())
}

// Caja "Ver más". Con los carteles encendidos, si la caja queda a la vista y no se está buscando,
// se pulsa sola a los 250 ms.
@Composable
fun CajaVerMas(buscando: Boolean, onVerMas: () -> Unit) {
    val medidas = LocalMedidas.current
    val cartelesEncendidos = Disponibles.cartelesEncendidos()
    // Tracks whether the box or a child holds focus, set by onFocusChanged below.
    var vista by remember { mutableStateOf(false) }
    // Lets the delayed effect call the latest onVerMas without restarting when the lambda changes.
    val pulsar by rememberUpdatedState(onVerMas)
    // Keyed on vista and buscando, so losing focus or starting a search within 250 ms cancels the
    // pending press. If the posters are switched off, the effect leaves composition and is
    // cancelled too.
    if (cartelesEncendidos) LaunchedEffect(vista, buscando) {
        if (vista && !buscando) { delay(250); pulsar() }
    }
    // Mientras se busca (y fuera del modo ligero) el marco late.
    val pulso = if (buscando && !Rendimiento.ligero) rememberInfiniteTransition()
        .animateFloat(0.1f, 0.32f, infiniteRepeatable(tween(700), RepeatMode.Reverse)).value else 0.18f
    val nav = LocalNav.current
    // Held in a remembered one-slot array, so storing the focused element never triggers
    // recomposition.
    val mant = remember { arrayOfNulls<ElementoUi>(1) }
    val pos = remember { floatArrayOf(Float.NaN, Float.NaN) }
    val lista = remember { arrayOfNulls<Elemento>(1) }
    Enfocable(
        "Ver más",
        radio = 10.dp,
        onVerMasPulsado = onVerMas,
        onEnfocado = { ui -> mant[0] = ui },
    ) { tildado ->
        val ancho = medidas.w(600.dp)
        val interno = medidas.w(28.dp)
        Box(
            modifier = Modifier
                .width(ancho)
                .clip(RoundedCornerShape(if (cartelesEncendidos) medidas.w(10.dp) else medidas.w(6.dp)))
                .then(
                    if (cartelesEncendidos) Modifier
                        .border(medidas.w(2.dp), Naranja.copy(alpha = if (tildado) pulso else 0.22f), RoundedCornerShape(medidas.w(10.dp)))
                        .background(Naranja.copy(alpha = if (tildado) pulso * 0.45f else 0.10f))
                    else Modifier
                        .border(
                            if (tildado) medidas.w(3.dp) else medidas.w(2.dp),
                            if (tildado) Naranja else SaliLinea,
                            RoundedCornerShape(medidas.w(6.dp)),
                        )
                        .background(if (tildado) Naranja.copy(alpha = pulso) else Color(0x08FFFFFF)),
                )
                .onFocusChanged { vista = it.hasFocus }
                .padding(horizontal = interno)
                .height(if (cartelesEncendidos) medidas.w(74.dp) else medidas.w(48.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("Ver más", color = if (tildado) Color.Black else Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}
