package com.zaldetec.nativa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldetec.nativa.datos.Perfiles
import com.zaldetec.nativa.nav.Enfocable
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.grupo
import kotlin.math.abs

/** Secciones que la barra lateral separa del resto con una raya.
 *  `internal`: lo usa la barra lateral. */
internal fun seccionApartada(clave: String, indice: Int): Boolean =
    indice != 0 && (clave == "presencia" || clave == "tmdb")

/** Barra lateral: logo, secciones y la zona de perfil y ajustes, con un filo de 1dp a la derecha.
 *  `onAltoBloque` recibe el alto medido de cada bloque (0 = logo, 1 = secciones, 2 = perfil y ajustes). */
@Composable
internal fun BarraLateral(
    app: App,
    secciones: List<Seccion>,
    estilo: String,
    grupoUi: GrupoUi,
    ancho: Dp,
    anchoLateral: State<Float>,
    escala: Float,
    nav: NavActual,
    revelado: Float?,
    pedirFoco: Boolean,
    esTV: Boolean,
    onSnapMarker: (Int) -> Unit,
    onAltoBloque: (Int, Int) -> Unit,
    u: Medidas,
    modifier: Modifier = Modifier,
) {
    val anchoVisible by anchoLateral
    val densidad = LocalDensity.current.density
    // Alto medido del panel, en dp: el contenido desplazable ocupa al menos ese alto.
    var alturaMax by remember { mutableFloatStateOf(0f) }
    // Solo el cajetín del mando en TV; el táctil encuadra la sección en silencio.
    val markerRango = if (isTv() && nav.modo == ModoFoco.DPAD) nav.rango else -1

    Box(
        modifier
            .width(anchoVisible.dp)
            .fillMaxHeight()
            .clipToBounds()
            .drawWithContent {
                // Colapsada del todo no se pinta nada.
                if (anchoVisible > 0f) drawContent()
            },
    ) {
        // The inner box always keeps the full width `ancho` while the outer box clips it to
        // `anchoVisible`. During the reveal the content is cut off rather than reflowed.
        Box(
            Modifier
                .width(ancho)
                .fillMaxHeight()
                .fondoDeBarra(lado = "derecha")
                .grupo(grupoUi)
                .onSizeChanged { size ->
                    val alto = size.height / densidad
                    // Only store a change above half a dp, so rounding in the px-to-dp conversion
                    // doesn't rewrite the state and trigger another recomposition on every layout
                    // pass.
                    if (abs(alto - alturaMax) > 0.5f) {
                        alturaMax = alto
                    }
                },
        ) {
            // Scales with `escala`, e.g. 1.5 gives 24dp at the top and bottom.
            val margenVertical = (16f * escala).dp
            Column(
                modifier = Modifier
                    .width(ancho)
                    .verticalScroll(rememberScrollState())
                    .then(if (alturaMax > 0f) Modifier.heightIn(min = alturaMax.dp) else Modifier)
                    .padding(start = 10.dp, top = margenVertical, end = 10.dp, bottom = margenVertical),
            ) {
                // Reports its height as block 0; the bottom padding counts toward that height.
                Box(
                    Modifier
                        .padding(start = 8.dp, bottom = (14f * escala).dp)
                        .onSizeChanged { size -> onAltoBloque(0, size.height) },
                ) { Logo(aEscala(30.dp)) }
                Box(
                    Modifier
                        .onSizeChanged { size -> onAltoBloque(1, size.height) },
                ) {
                    NavColumna(
                        nombre = "secciones",
                        markerRango = if (markerRango < 0) null else markerRango,
                        espacio = 2.dp,
                        recordarFoco = true,
                    ) {
                        // seccionApartada is never true at index 0, so no divider goes before the
                        // first section.
                        secciones.forEachIndexed { indice, seccion ->
                            if (seccionApartada(seccion.clave, indice)) {
                                RayaDeSecciones(false, escala)
                            }
                            PiezaLateral(
                                seccion.rotulo,
                                // En estilo texto se suprime el icono.
                                if (estilo != "texto") seccion.icono else null,
                                seccion.clave == app.vista.seccion,
                                revelado,
                                pedirFoco,
                                onSnapMarker,
                                alElegir(app, esTV, onSnapMarker) { app.ir(seccion.vista) },
                                escala,
                            )
                        }
                    }
                }
                // Takes the free space between the sections and block 2, pushing profile and
                // settings to the bottom.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .onSizeChanged { size -> onAltoBloque(2, size.height) },
                ) {
                    NavColumna(
                        nombre = "perfil y ajustes",
                        espacio = 2.dp,
                    ) {
                        val actual = Perfiles.actual
                        Enfocable(
                            rotulo = "Perfil",
                            radio = ((u.escala * 32f + 8f) / 2f).dp,
                            onClick = alElegir(app, esTV, onSnapMarker) {
                                // If abrirPerfiles is null, selecting does nothing.
                                app.abrirPerfiles?.invoke()
                            },
                            onSnapMarker = onSnapMarker,
                        ) {
                            BasicText(
                                text = actual.nombre.replaceFirstChar { ch -> ch.uppercase() },
                                style = TextStyle(color = Color.White, fontSize = (14f * u.escala).sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        PiezaLateral(
                            "Ajustes",
                            Icons.Default.Settings,
                            false,
                            revelado,
                            pedirFoco,
                            onSnapMarker,
                            alElegir(app, esTV, onSnapMarker) { app.abrirAjustes?.invoke() },
                            escala,
                        )
                    }
                }
            }
        }
        // Filo de 1dp en el borde derecho.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(1.dp)
                .fillMaxHeight()
                .background(Piel.BORDE),
        )
    }
}
