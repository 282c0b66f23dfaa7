package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.datos.Biblioteca
import com.zaldetec.nativa.datos.Guardado
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Vista
import org.json.JSONObject

// Portada: título o logo de la obra, con un hueco inferior acotado según el alto libre.
@Composable
private fun BoxWithConstraintsScope.portadaTitulo(compacta: Boolean, logo: Logo, escala: Float, obra: Obra, medidas: Medidas, portadaJson: MutableState<JSONObject?>) {
    val base = if (compacta) 80f else 100f
    // Aspect is floored at 0.5 so 520/w never divides by zero and stays at most 1040.
    val w = logo.aspecto.toFloat().coerceAtLeast(0.5f)
    // Width is the base capped by 520/aspect, then scaled; for example, aspect 8 gives min(100,
    // 65) = 65 before scaling.
    val ancho = minOf(base, 520f / w) * escala
    // Gap is the free height below the title, clamped to 0..16 (compact) or 0..8; a title taller
    // than the box gives 0.
    val hueco = (maxHeight.value - ancho).coerceIn(0f, if (compacta) 16f else 8f)
    Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(bottom = hueco.dp)) {
        TituloOLogo(tituloDe(obra, portadaJson.value), logo, medidas.tituloGrande / escala, 520f, base)
    }
}

// Botones de acción de la portada: reproducir, más información, tráiler y guardar.
@Composable
private fun RowScope.portadaAcciones(obra: Obra, app: App, alEnfocar: () -> Unit, medidas: Medidas, portadaTrailer: MutableState<String?>, trailerFondo: TrailerFondo, guardada: Boolean) {
    val pv = queVerDe(obra.tipo, obra.tmdb, obra.titulo, null)
    // Keyed on the target, so the play actions are rebuilt when it changes; the long press passes
    // true.
    val alVer = remember(app, pv.first) { { ver(app, pv.first) } }
    val alVerLargo = remember(app, pv.first) { { ver(app, pv.first, true) } }
    Boton(pv.second ?: "Reproducir", alVer, Icons.Filled.PlayArrow, Estilo.BLANCO, descripcion = "Reproducir", activo = hayEnlaces(obra.tipo), onLargo = alVerLargo, alEnfocar = alEnfocar, conTexto = true)
    val alInfo = remember(app, obra) { { app.ir(Vista.Ficha(obra.tipo, obra.tmdb)) } }
    Boton("Más información", alInfo, Icons.Filled.Info, Estilo.CONTORNO, alEnfocar = alEnfocar, conTexto = true)
    // Tráiler: redondo fuera de pantallas anchas y TV; desactivado si no hay tráiler.
    val estiloTrailer = if (!medidas.ancha && !medidas.tv) Estilo.REDONDO else Estilo.CONTORNO
    val trOn = portadaTrailer.value != null
    // Keys on the state holder, not its value, so a click reads the current trailer key; a null
    // key does nothing.
    val alTrailer = remember(portadaTrailer, trailerFondo, app, obra) {
        {
            portadaTrailer.value?.let { key ->
                if (trailerFondo.activo) enGrande(app, trailerFondo, key, obra.titulo)
                else abrirTrailer(app, key, obra.titulo)
            }
            // Explicit Unit keeps the lambda typed as () -> Unit whatever the branches return.
            Unit
        }
    }
    Boton("Tráiler", alTrailer, Icons.Filled.Movie, estiloTrailer, activo = trOn, alEnfocar = alEnfocar, conTexto = true)
    val alGuardar = remember(obra, app) {
        {
            // The result tells whether the item ended up saved (true) or removed (false); the
            // timestamp is in seconds.
            val guardado = Biblioteca.cambiar(
                Guardado(obra.clave, obra.tipo, obra.tmdb, obra.titulo, obra.cartel, System.currentTimeMillis() / 1000)
            )
            app.avisar((if (guardado) "Guardado en tu biblioteca: " else "Quitado de tu biblioteca: ") + obra.titulo)
        }
    }
    Boton("Guardar", alGuardar, if (guardada) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, Estilo.MARCA, alEnfocar = alEnfocar)
}

// Pie de la portada: botón del tráiler de fondo y, debajo, el carrusel o solo los puntos.
@Composable
private fun ColumnScope.portadaPie(app: App, trailerFondo: TrailerFondo, obra: Obra, alEnfocar: () -> Unit, portadaTrailer: MutableState<String?>, n: Int) {
    BotonTrailerFondo(app, trailerFondo, portadaTrailer.value, obra.titulo, alEnfocar)
    val espacio = 14.dp
    Row(horizontalArrangement = Arrangement.spacedBy(espacio), verticalAlignment = Alignment.CenterVertically) {
        // Arrows only with two or more items, which also keeps the modulo in portadaFlechas off
        // zero.
        if (n > 1) {
            NavFila(clave = "carrusel", espacio = espacio) {
                portadaFlechas(n, alEnfocar)
            }
        } else {
            Puntos(n, Portadas.i)
        }
    }
}

// Botones del carrusel (anterior/indicador/siguiente); cada cambio anota su momento.
@Composable
private fun RowScope.portadaFlechas(n: Int, alEnfocar: () -> Unit) {
    // Adding n before % keeps the index non-negative, as Kotlin's % keeps the dividend's sign: i =
    // 0, n = 5 gives 4.
    val alAnterior = remember(n) { { Portadas.i = (Portadas.i - 1 + n) % n; Portadas.cambio = System.currentTimeMillis() } }
    Boton("Anterior", alAnterior, Icons.Filled.ChevronLeft, Estilo.REDONDO, alEnfocar = alEnfocar)
    Puntos(n, Portadas.i)
    val alSiguiente = remember(n) { { Portadas.i = (Portadas.i + 1) % n; Portadas.cambio = System.currentTimeMillis() } }
    Boton("Siguiente", alSiguiente, Icons.Filled.ChevronRight, Estilo.REDONDO, alEnfocar = alEnfocar)
}
