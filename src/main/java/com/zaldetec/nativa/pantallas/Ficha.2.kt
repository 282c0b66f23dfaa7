package com.zaldetec.nativa.pantallas

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.Enlaces
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.ImagenQueLlega
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.fundidoAbajo
import com.zaldetec.nativa.ui.profundidad
import org.json.JSONObject

/**
 * Contenido de la cabecera de la ficha en móvil: fondo (imagen o tráiler), título o
 * logo, datos del título, botones de ver, sinopsis, cifras y dirección/creación.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.ContenidoCabeceraFichaMovil(
    fondo: TrailerFondo,
    escala: Float,
    onCabeceraVisible: (Boolean) -> Unit,
    margen: Dp,
    trailer: String,
    onTrailer: () -> Unit,
    imagenFondo: String?,
    tituloOriginal: String,
    titulo: String,
    detalle: JSONObject,
    esSerie: Boolean,
    tvdbId: String?,
    tipo: String,
    id: String,
    marca: String,
    creditos: JSONObject,
    app: App,
    simkl: String,
    logo: Logo?,
    medidas: Medidas,
) {
    // Goes to 0 when fondo.va is true and back to 1 otherwise, over 600 ms. It is passed as a
    // lambda, so the current value is read whenever ImagenQueLlega calls it.
    val alfaFondo by animateFloatAsState(if (fondo.va) 0f else 1f, tween(600), label = "fondo")
    Box(
        Modifier.fillMaxWidth().height(200.dp * escala).onGloballyPositioned { coordenadas ->
            // La cabecera cuenta como visible si más del 60 % de su alto queda en pantalla
            val visible = coordenadas.findRootCoordinates().localBoundingBoxOf(coordenadas)
            // Both sizes are in pixels, and the box is clipped to the root. At escala 1 the header
            // is 200 dp, so it counts as visible only while more than 120 dp of it remains inside
            // the root.
            onCabeceraVisible(visible.height > coordenadas.size.height * 0.6f)
        }
    ) {
        // fundidoAbajo is applied only while fondo.va is false, and the fill colour switches with
        // the same flag.
        Box(
            Modifier.matchParentSize().fundidoAbajo(90.dp, !fondo.va)
                .background(if (fondo.va) Piel.FONDO else Piel.TARJETA)
        ) {
            if (imagenFondo != null) {
                ImagenQueLlega(Tmdb.imagen(imagenFondo, "w780"), Modifier.matchParentSize().profundidad(), true) {
                    alfaFondo
                }
            } else if (!fondo.va) {
                Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Piel.RESPLANDOR, Piel.FONDO))))
            }
        }
        // Declared after the background box and at the same size, so the trailer is drawn on top
        // of it.
        VideoTrailerFondo(fondo, trailer, Modifier.matchParentSize(), false, true, onTrailer)
    }
    Column(
        Modifier.fillMaxWidth().padding(start = margen, end = margen, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (logo != null) {
                // The size is divided by escala, so with tituloGrande 30 and escala 1.5 the title
                // gets 20.
                TituloOLogo(titulo, logo, medidas.tituloGrande / escala, 280f, 80f, true)
            } else {
                Texto(
                    titulo, medidas.tituloGrande / escala, Piel.TEXTO, FontWeight.ExtraBold,
                    Modifier.fillMaxWidth(), 3, alineacion = TextAlign.Center
                )
            }
        }
        // Skipped when empty or identical to the displayed title, to avoid showing the same text
        // twice.
        if (tituloOriginal.isNotEmpty() && tituloOriginal != titulo) {
            Texto(
                tituloOriginal, 14f, Piel.TENUE, modifier = Modifier.fillMaxWidth(),
                alineacion = TextAlign.Center, cursiva = true
            )
        }
        Texto(datosDeFicha(detalle, esSerie), 13f, Color(0xCCFFFFFF), maxLineas = 2)
        notaTvdb(detalle, tvdbId != null)?.let { nota ->
            Texto(nota, 10f, Piel.TENUE)
        }
        // optString gives an empty string for a missing key, which is passed on as a null
        // language.
        val idiomaOriginal = detalle.optString("original_language")
        val (queVer, etiquetaVer) = queVerDe(
            tipo, id, titulo,
            if (idiomaOriginal.isEmpty()) null else Enlaces.nombreIdioma(idiomaOriginal)
        )
        // This one check gates the watch row and the link state, and is also handed to
        // BotonesMasDeVer.
        val conEnlaces = hayEnlaces(tipo)
        if (conEnlaces) {
            NavFila(Modifier.fillMaxWidth(), "ver", true) {
                BotonVer(queVer, app, etiquetaVer)
            }
        }
        val espacio = 8.dp
        NavFilaPartida(clave = "m\u00e1s de ver", espacio = espacio) {
            BotonesMasDeVer(
                conEnlaces, etiquetaVer, app, queVer, trailer, fondo, onTrailer, titulo, marca, tipo, id,
                detalle, esSerie
            )
        }
        // The link state and the watched mark appear only for films.
        if (conEnlaces && !esSerie) {
            EstadoDeEnlaces(Enlaces.enVivo(tipo, id))
        }
        if (!esSerie) {
            MarcaDeVisto(marca)
        }
        detalle.optString("tagline").takeIf { !it.isBlank() }?.let { lema ->
            Texto(lema, 15f, Piel.ROSA, cursiva = true)
        }
        Texto(detalle.optString("overview").ifEmpty { "Sin sinopsis." }, 14f, Color(0xE6FFFFFF))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(espacio),
            verticalArrangement = Arrangement.spacedBy(espacio),
        ) {
            DatosEnFila(tipo, id, marca, esSerie, detalle)
        }
        // Zero or absent amounts are not shown, and each figure appears only when it is positive.
        if (!esSerie && (detalle.optLong("budget") > 0L || detalle.optLong("revenue") > 0L)) {
            Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
                detalle.optLong("budget").takeIf { it > 0L }?.let { presupuesto ->
                    Cifra("Presupuesto", dinero(presupuesto))
                }
                detalle.optLong("revenue").takeIf { it > 0L }?.let { recaudacion ->
                    Cifra("Recaudaci\u00f3n", dinero(recaudacion))
                }
            }
        }
        // At most four people are shown.
        val direccion = personas(creditos, if (esSerie) "Creaci\u00f3n" else "Direcci\u00f3n", esSerie).take(4)
        if (direccion.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Texto(if (esSerie) "Creaci\u00f3n" else "Direcci\u00f3n", 12f, Piel.TENUE)
                NavFilaPartida(clave = "direcci\u00f3n", espacio = espacio) {
                    FilaDireccion(app, direccion)
                }
            }
        }
        VerEnSimkl(app, simkl)
    }
}
