package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.catalogo.Logo
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.ImagenQueLlega
import com.zaldetec.nativa.ui.Medidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.fundidoAbajo
import com.zaldetec.nativa.ui.llegada
import com.zaldetec.nativa.ui.profundidad
import org.json.JSONObject

@Composable
private fun ColumnScope.portadaMovilContenido(
    escala: Float,
    medidas: Medidas,
    tamPortada: MutableState<IntSize>,
    mostrarTrailer: Boolean,
    desplazamiento: () -> Float,
    fondo: TrailerFondo,
    trailerKey: String,
    app: App,
    obra: Obra,
    json: JSONObject?,
    rotoFondo: State<Boolean>,
    cantImagenes: Int,
    logoPortada: Logo?,
    etiqueta: String,
    onVerHero: () -> Unit,
    onCarrusel: (Int) -> Unit,
) {
                    // La portada: el arte de fondo con el trailer encima, de
                    // 210 de alto por la escala; su tamano se guarda al medirse.
                    val vh = (210f * escala).dp
                    // Height is 210 dp times escala, so escala 1.5 gives 315 dp. Each layout pass
                    // writes the measured pixel size into tamPortada.
                    Box(
                        Modifier.fillMaxWidth().height(vh)
                            .onGloballyPositioned { tamPortada.value = it.size },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // El arte: se funde hacia abajo mientras no va el trailer.
                        Box(
                            Modifier.matchParentSize()
                                .graphicsLayer { translationY = desplazamiento() / 2f }
                                .fundidoAbajo(90.dp, !fondo.va)
                                .background(
                                    if (fondo.va) Piel.FONDO else Piel.SUPERFICIE,
                                    RectangleShape,
                                ),
                        ) {
                            // Fondo: el de TMDB, el de la obra o, si falta, el de TVDB.
                            val imgFallback = imagenesTvdb(obra.clave, obra.titulo, obra.fondo == null)
                            // Order of preference: TMDB backdrop_path (an empty string counts as
                            // missing), then obra.fondo, then the TVDB image. The third argument
                            // to imagenesTvdb is true only when obra.fondo is null.
                            val arte = Tmdb.imagen(
                                json?.optString("backdrop_path")?.ifEmpty { null } ?: obra.fondo
                                    ?: imgFallback?.fondoPara(Rendimiento.ligero),
                                "w780",
                            )
                            ImagenQueLlega(
                                arte,
                                profundidad(Modifier.fillMaxSize()),
                                fundido = true,
                            ) { rotoFondo.value }
                        }
                        // El trailer: video a todo el recorte de la portada.
                        VideoTrailerFondo(
                            fondo,
                            trailerKey,
                            Modifier.matchParentSize(),
                            activo = true,
                        ) {
                            finDeTrailer(trailerKey, fondo, app, obra)
                        }
                    }
                    // Bloque de datos: titulo o logo, datos, sinopsis, etiquetas y filas navegables.
                    Column(Modifier.fillMaxWidth().padding(start = medidas.margen, end = medidas.margen, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // One shared modifier, so the title, data, synopsis and tags all scroll
                        // and arrive together, keyed on obra.clave.
                        val movil = Modifier.graphicsLayer { translationY = desplazamiento() }.llegada(obra.clave, 6, 480)
                        Box(Modifier.fillMaxWidth().then(movil), contentAlignment = Alignment.BottomCenter) {
                            // Textos transparentes que reservan el alto del
                            // titulo mas largo; el logo o el titulo real se
                            // dibujan encima, pegados abajo.
                            Texto("A\nA\nA\nA", 14f, Color.Transparent, maxLineas = 4, autoAjuste = false, animar = false)
                            // Both transparent texts are laid out only to give the box its height.
                            // The second uses the real title's size, so the box is tall enough for
                            // any title up to two lines. A logo or a short title then never
                            // changes the height.
                            Texto("A\nA", medidas.tituloGrande / escala, Color.Transparent, FontWeight.ExtraBold, maxLineas = 2, autoAjuste = false, animar = false)
                            if (logoPortada != null) {
                                // The logo fills that reserved area and fits inside it, anchored
                                // to the bottom.
                                AsyncImage(
                                    Tmdb.imagen(logoPortada.ruta, "w500", true), obra.titulo,
                                    Modifier.matchParentSize(), alignment = Alignment.BottomCenter, contentScale = ContentScale.Fit,
                                    colorFilter = if (logoPortada.oscuro) BlendModeColorFilter(Color.White, BlendMode.SrcIn) else null,
                                )
                            } else {
                                Texto(
                                    tituloDe(obra, json), medidas.tituloGrande / escala,
                                    Piel.TEXTO, FontWeight.ExtraBold, Modifier.fillMaxWidth(), maxLineas = 2,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        Box(Modifier.then(movil)) { DatosDePortada(obra, json) }
                        // An empty overview falls back to obra.sinopsis. minLineas equal to
                        // maxLineas fixes the synopsis at three lines, so the rows below keep
                        // their place whatever its length.
                        Texto(
                            json?.optString("overview")?.ifEmpty { null } ?: obra.sinopsis, escala = 14f,
                            color = Color(0xE6FFFFFF), modifier = movil, maxLineas = 3, minLineas = 3,
                        )
                        Row(
                            movil.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only the exact text "Estreno" gets the new-release icon; any other
                            // label gets AutoAwesome.
                            Etiqueta(etiqueta, Piel.BLANCO, Piel.ACENTO_CLARO, if (etiqueta == "Estreno") Icons.Filled.NewReleases else Icons.Filled.AutoAwesome)
                            val ded = Dedicados.de(obra.clave)
                            // «4K» amarillo si algun titulo dedicado lo tiene.
                            if (ded.any { it.hay4k }) Etiqueta("4K", Piel.FONDO, Piel.AMARILLO)
                            // Uses obra.nota when json is null, when vote_average is absent, or
                            // when it cannot be read as a number.
                            FilaDeNotas(obra.tipo, obra.tmdb, json?.optDouble("vote_average", obra.nota) ?: obra.nota)
                        }
                        val (tabOrden, modoObra) = queVerDe(obra.tipo, obra.tmdb, obra.titulo, null)
                        NavFila(
                            label = "portada",
                            triggerEnIzq = true,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            tabsNavegables(app, obra, tabOrden, modoObra, onVerHero)
                        }
                        NavFila(label = "m\u00e1s de la portada", separacion = 12.dp) {
                            activarMas(app, obra, onVerHero, trailerKey, fondo, mostrarTrailer)
                        }
                        // The carousel controls appear only with two or more images, since zero or
                        // one leaves nothing to switch between.
                        if (cantImagenes > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                            NavFila(label = "carrusel", separacion = 10.dp) {
                                panelCarrusel(cantImagenes, onVerHero, onCarrusel)
                            }
                        }
                    }
}
