package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Nodo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.TextoQueCabe
import com.zaldetec.nativa.ui.Vista
import com.zaldetec.nativa.ui.llegada
import org.json.JSONObject
import kotlin.math.abs

/**
 * Focus node names are matched exactly against this set by debePortada, so renaming a cover button
 * here or at its node changes when the cover counts as in use.
 */
private val EN_PORTADA = setOf(
    "Reproducir", "Seguir", "Más información", "Tráiler", "Guardar",
    "Anterior", "Siguiente", "Tráiler de fondo"
)

/** Verdadero en Inicio, sin nada encima ni reproduciendo, cuando el foco falta o está en un botón de la portada. */
private fun App.debePortada(): Boolean =
    vista == Vista.Inicio && !nav.motor.encima && !viendo && trailer == null &&
        (nav.foco == null || nav.foco?.nombre in EN_PORTADA)

/** Anota el momento en que se miró la portada por última vez. */
private fun marcarMirando() {
    // Wall-clock milliseconds, not a monotonic time.
    Portadas.mirando = System.currentTimeMillis()
}

/** Guarda dónde quedó la cabecera y avisa de cuánto se ha desplazado la pantalla. */
private fun HuecoCabecera.colocar(scroll: ScrollState?, coordenadas: LayoutCoordinates) {
    cabecera = coordenadas
    // Without a scroll state the offset reported is 0.
    enVista(scroll?.value ?: 0)
}

/** Cuerpo de la portada: título o logo, datos, sinopsis, etiquetas, botones y la columna lateral. */
@Composable
private fun RowScope.ContenidoPortada(
    cabecera: HuecoCabecera?,
    medidas: Medidas,
    escala: Float,
    compacta: Boolean,
    fondo: TrailerFondo,
    obra: Obra,
    logoEstado: MutableState<Logo?>,
    detalles: MutableState<JSONObject?>,
    etiqueta: String,
    app: App,
    alPulsar: () -> Unit,
    estadoFoco: MutableState<Nodo?>,
    destacada: Boolean
) {
    // The content column sits bottom-left and the side column bottom-right in the same box.
    Box(Modifier.fillMaxSize()) {
        // la altura de la columna se anota en la cabecera si la hay
        val medirColumna = if (cabecera == null) Modifier else Modifier.onSizeChanged { tam ->
            val alto = tam.height.toFloat()
            // Half-pixel tolerance: a change from 300.0 to 300.3 is ignored, from 300.0 to 301.0
            // is stored, so sub-pixel jitter never rewrites the header.
            if (abs(alto - cabecera.columna) > 0.5f) {
                cabecera.columna = alto
            }
        }
        // Width is 520 or 700 times escala: with escala 1.5 a medium layout gets 780.dp.
        Column(
            modifier = medirColumna
                .align(Alignment.BottomStart)
                .padding(start = medidas.margen * 2, top = (escala * 16).dp, bottom = (escala * 20).dp)
                .width(((if (medidas.media) 520f else 700f) * escala).dp),
            verticalArrangement = Arrangement.spacedBy(if (compacta) 5.dp else 10.dp)
        ) {
            // One modifier shared by every row, so they all use the same key and parameters.
            val llegada = Modifier.llegada(obra.clave, 8.dp, 480)
            // y la del título, igual
            val medirTitulo = if (cabecera == null) Modifier else Modifier.onSizeChanged { tam ->
                val alto = tam.height.toFloat()
                if (abs(alto - cabecera.titulo) > 0.5f) {
                    cabecera.titulo = alto
                }
            }
            val logo = logoEstado.value
            if (logo != null) {
                // The title takes at most the height left after the other rows; fill = false keeps
                // it from being stretched to that share when shorter.
                BoxWithConstraints(Modifier.weight(1f, fill = false).then(llegada).then(medirTitulo)) {
                    LogoDePortada(compacta, logo, escala, obra, medidas, detalles)
                }
            } else {
                TextoQueCabe(
                    tituloDe(obra, detalles.value),
                    medidas.tituloGrande / escala,
                    Piel.TEXTO,
                    FontWeight.ExtraBold,
                    2,
                    modifier = Modifier.weight(1f, fill = false).then(llegada).then(medirTitulo)
                )
            }
            Box(llegada) {
                DatosDePortada(obra, detalles.value)
            }
            // la sinopsis de los detalles, si viene vacía, la del catálogo
            val sinopsis = detalles.value?.optString("overview")?.takeIf { it.isNotEmpty() } ?: obra.sinopsis
            Texto(
                sinopsis,
                15f,
                Color(0xE6FFFFFF),
                modifier = llegada,
                lineas = if (compacta) 2 else 3,
                maxLineas = if (compacta) 2 else 3
            )
            Row(
                llegada.wrapContentWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "Estreno" gets the new-release icon; any other label gets the sparkle icon.
                Etiqueta(
                    etiqueta, Piel.BLANCO, Piel.ACENTO_CLARO,
                    if (etiqueta == "Estreno") Icons.Filled.NewReleases else Icons.Filled.AutoAwesome
                )
                // No dedicated entries means no 4K tag.
                if (Dedicados.de(obra.clave).any { it.hay4k }) {
                    Etiqueta("4K", Piel.FONDO, Piel.AMARILLO)
                }
                // Falls back to obra.nota when there are no details or vote_average is missing or
                // not a number.
                FilaDeNotas(
                    obra.tipo,
                    obra.tmdb,
                    detalles.value?.optDouble("vote_average", obra.nota) ?: obra.nota
                )
            }
            NavFila(nombre = "portada", recordar = true, espacio = 12.dp) {
                BotonesDePortada(obra, app, alPulsar, medidas, estadoFoco, fondo, destacada)
            }
        }
        val total = Portadas.lista.size
        // Inactive unless the trailer background is active and Portadas.lista holds at least two
        // entries.
        NavColumna(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = medidas.margen + 16.dp, bottom = (escala * 20).dp),
            "lado de la portada",
            activa = fondo.activo && total > 1,
            espacio = 12.dp,
            alineacion = Alignment.End
        ) {
            LadoDePortada(app, fondo, obra, alPulsar, estadoFoco, total)
        }
    }
}
