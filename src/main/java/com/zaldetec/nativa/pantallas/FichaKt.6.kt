package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.desplazado
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import com.zaldetec.nativa.ui.ventana

// === Pantalla Ficha de una Obra ===
@Composable
fun PantallaFicha(app: App, tipo: String, id: String, detalle: String? = null) {
    // Returning here keeps the archive screen from running any of the remember or effect calls
    // below.
    if (tipo == "archivo") { PantallaArchivo(app, id); return }
    val tokens = LocalMedidas.current
    val es = LocalEscala.current
    // Anything other than "pelicula" is treated as a series. For example, "pelicula" with id "603"
    // gives "movie/603".
    val ruta = (if (tipo == "pelicula") "movie" else "tv") + "/" + id
    // La ficha en caché solo vale si trae géneros; si no, se pide de nuevo.
    val ficha = remember { mutableStateOf(Tmdb.ficha(ruta)?.takeIf { it.has("genres") }) }
    // Créditos de la ficha, si ya están en caché.
    val credits = remember { mutableStateOf(Tmdb.creditosYa(ruta)) }
    // === LOGO oficial en la ficha ===
    val fichaLogo = remember { mutableStateOf(Tmdb.logoYa(ruta)) }
    val mostrandoTitulo = remember { mutableStateOf<String?>(null) }
    val terminado = remember { mutableStateOf(false) }         // ¿ha terminado la carga?

    // Carga de la ficha; se relanza al cambiar la ruta.
    LaunchedEffect(ruta) { cargarFicha(ruta, tipo, id, ficha, credits, fichaLogo, mostrandoTitulo, terminado) }
    // Keyed on terminado, so fondoFicha runs once at start with false and again when loading
    // finishes with true.
    LaunchedEffect(terminado.value) { fondoFicha(app, terminado) }

    val datos = ficha.value
    if (datos == null) {
        // Sin ficha todavía: "Cargando…" mientras no termine la carga; si terminó sin ficha, el motivo.
        Column(
            Modifier.fillMaxSize().padding(80.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!terminado.value) {
                CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Piel.ROSA, strokeWidth = 3.dp)
                Texto("Cargando…", 14f, Piel.TENUE)
            } else {
                Texto(
                    // Si no hay clave, decir que falta.
                    if (Tmdb.clave == null)
                        "Pon tu clave de TMDB en Ajustes → Cuenta → Conexiones."
                    else "No se ha podido cargar la ficha.",
                    14f, Piel.TENUE,
                )
            }
        }
        return
    }

    // Wider screens get 16 extra. For example, a margin of 24 becomes 40.
    val margen = if (tokens.movil) tokens.margen else tokens.margen + 16f

    // Movies use "title" and series use "name". optString gives "" when the field is absent, so
    // the fallback applies.
    val tituloFicha = datos.optString("title").ifEmpty { datos.optString("name") }

    val desplazamiento = desplazado(claveScroll = "ficha")
    // Rect de la columna en coordenadas de raíz (lo escribe onGloballyPositioned).
    val move = remember { arrayOf(Rect.Zero) }
    ArribaDelTodo(app, desplazamiento, move)
    // onGloballyPositioned sits before verticalScroll, so it reports the fixed viewport rather
    // than the scrolled content; clipBounds = true keeps only the visible part.
    val modificadorScroll = Modifier.fillMaxSize()
        .onGloballyPositioned { coordenadas -> move[0] = coordenadas.findRootCoordinates().localBoundingBoxOf(coordenadas, clipBounds = true) }
        .rebote().verticalScroll(enabled = true, state = desplazamiento)
        .ventana(estado = desplazamiento, arriba = true)
        .hueco()
    Column(modificadorScroll) {
    NavColumna(vista = "ficha") {
        fichaContenido(desplazamiento, tipo, app, id, ruta, datos, margen, detalle, credits, fichaLogo, mostrandoTitulo)
    }
    }
}
