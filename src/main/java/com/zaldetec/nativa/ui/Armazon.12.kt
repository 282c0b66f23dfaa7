package com.zaldetec.nativa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dir
import com.zaldetec.nativa.reproductor.VentanaFlotante
import com.zaldetec.nativa.tv.AvisosTv
import com.zaldetec.nativa.tv.CapaDirecto
import com.zaldetec.nativa.tv.Directo
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/** Estado raíz accesible a todas las pantallas. */
val LocalApp = staticCompositionLocalOf<App> { error("App no proporcionado") }

/**
 * Raíz de la interfaz: la escena (una pantalla suelta o el [Armazon]) y, encima,
 * el vídeo abierto, el directo, las capas, el tráiler y los avisos.
 * Con un vídeo interno o un directo abiertos la escena deja de dibujarse.
 */
@Composable
fun Raiz(
    app: App,
    pantallaSuelta: @Composable (String) -> Unit,
    contenido: @Composable (Vista) -> Unit,
) {
    val manija = remember { HazeState() }
    // Only an external video needs the keyboard, so the IME inset is padded just in that case.
    val conTeclado = app.video?.externo == true
    // The scene becomes a haze source only when no layer is open.
    val conCristal = app.capas.isEmpty()
    CompositionLocalProvider(LocalApp provides app) {
        Box(
            Modifier
                .fillMaxSize()
                .then(if (conTeclado) Modifier.windowInsetsPadding(WindowInsets.ime) else Modifier)
                // La altura de la vista se pasa a la navegación.
                .onSizeChanged { app.nav.altoVista = it.height },
        ) {
            val holder = rememberSaveableStateHolder()
            val vistas = remember { HashSet<String>() }
            // Bumping rehechas rebuilds the whole scene. The holder and vistas above live outside
            // this key, so saved screen state survives the rebuild.
            key(app.rehechas) {
                val suelta = app.suelta
                val video = app.video
                // Since && binds tighter than ||, this is true for a non-external video or for any
                // open live view, whatever the video is.
                val tapada = video != null && !video.externo || Directo.abierto != null
                val conLuz = suelta != null && Cristal.activo && Cristal.luz > 0
                Box(
                    Modifier
                        .fillMaxSize()
                        .alFondo(app.capas.isNotEmpty())
                        // La escena no se dibuja bajo un reproductor a pantalla completa
                        // ni, en modo ligero, bajo las capas.
                        .drawWithContent {
                            // The scene is skipped in three cases: in light mode while any layer
                            // is open, while inside the floating window, or while it is covered by
                            // an internal video or the live view.
                            if ((!Rendimiento.ligero || app.capas.isEmpty()) && !VentanaFlotante.dentro && !tapada) {
                                drawContent()
                            }
                        }
                        .then(if (conCristal) Modifier.hazeSource(manija) else Modifier)
                        .then(
                            if (conLuz) {
                                // Luz de cristal sobre el fondo base; por debajo de todo el contenido.
                                Modifier.drawBehind { luzDeFondo(Cristal.luz) }
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    if (suelta != null) {
                        pantallaSuelta(suelta)
                    } else {
                        Armazon(app, holder, vistas, contenido)
                    }
                }
            }
            val abierto = app.video
            if (abierto != null) {
                // Keying on the video gives a different video fresh state instead of reusing the
                // previous one's.
                key(abierto) {
                    CapaVideo(app, abierto)
                }
            }
            // Later children draw on top, so the order fixes the stacking: video, live, layers,
            // trailer, then notices.
            CapaDirecto(app)
            key(app.rehechas) {
                for (capa in app.capas) {
                    // Keying each layer by its clave keeps its state when layers are added,
                    // removed or reordered.
                    key(capa.clave) {
                        CapaEncima(app, capa)
                    }
                }
            }
            val trailer = app.trailer
            if (trailer != null) {
                key(trailer) {
                    CapaTrailer(app, trailer)
                }
            }
            Aviso(app)
            VigilarSalvapantallas(app)
            AvisosTv.Vigilar(app)
        }
    }
}

/**
 * Raya de degradado que separa secciones: vertical con [activa], horizontal si no.
 * Con el cristal activo se pinta en blanco translúcido.
 */
@Composable
private fun RayaDeSecciones(activa: Boolean, escala: Float = 1f) {
    val mid = if (Cristal.nivel() != null) Color.White.copy(alpha = 0.1f) else Piel.BORDE
    // The line is transparent at both ends and solid from 20% to 80%. Over 20dp that is a 4dp
    // fade, 12dp solid, then a 4dp fade.
    val t1 = 0.2f
    val t2 = 0.8f
    val headerDashLineX1 = 8.dp
    val headerDashLineLength = 20.dp
    val headerDashLineThickness = 1.dp
    if (activa) {
        Box(
            Modifier
                .padding(horizontal = headerDashLineX1)
                .size(headerDashLineThickness, headerDashLineLength)
                .background(
                    Brush.verticalGradient(
                        0f to mid.copy(alpha = 0f),
                        t1 to mid,
                        t2 to mid,
                        1f to mid.copy(alpha = 0f),
                    ),
                ),
        )
    } else {
        val headerLineHorizontalPad = 10.dp
        // Only the vertical padding scales: an escala of 1.5 gives 12dp.
        val headerLineVerticalPad = 8.dp * escala
        val headerLineThickness = 1.dp
        val headerLineGradientA = 0.18f
        val headerLineGradientB = 0.82f
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = headerLineHorizontalPad, vertical = headerLineVerticalPad)
                .height(headerLineThickness)
                .background(
                    Brush.horizontalGradient(
                        0f to mid.copy(alpha = 0f),
                        headerLineGradientA to mid,
                        headerLineGradientB to mid,
                        1f to mid.copy(alpha = 0f),
                    ),
                ),
        )
    }
}

/**
 * Acción al elegir: si [esSuperior] y [siguiente] no avanza hacia la derecha, entra
 * al grupo de contenido y fija ese elemento en el grupo de la pantalla. Después
 * llama siempre a [alSeleccionar].
 */
private fun alElegir(
    app: App,
    esSuperior: Boolean,
    siguiente: (Dir) -> Boolean,
    alSeleccionar: () -> Unit,
): () -> Unit {
    return {
        // Entering the content group happens only from the top bar, and only when there is nothing
        // to move to on the right.
        if (esSuperior && !siguiente(Dir.DERECHA)) {
            val barra = app.pantallaGrupo
            val g = app.contenidoGrupo
            if (g != null) {
                val e = app.nav.motor.entrar(g, Dir.ABAJO, null)
                // The bar's group is updated only when both the entry and the bar exist.
                // alSeleccionar runs in every case.
                if (e != null && barra != null) app.nav.poner(barra, e)
            }
        }
        alSeleccionar()
    }
}

/** Vistas con hueco: las principales y las de detalle (ficha, persona, colección, ver todo). */
private fun conHueco(v: Vista): Boolean =
    v == Vista.Inicio || v == Vista.Peliculas || v == Vista.Series ||
        v == Vista.Biblioteca || v == Vista.Buscar || v == Vista.Explorar ||
        v is Vista.Ficha || v is Vista.Persona || v is Vista.ColeccionV || v is Vista.VerTodo

/**
 * Estado de scroll que recuerda la posición por vista y [clave]: al volver a una
 * vista aparece donde se dejó. La posición vive en [App].
 */
@Composable
fun desplazado(clave: String): ScrollState {
    val app = LocalApp.current
    // The vista is part of the key, so the same clave used in two vistas keeps two separate
    // positions.
    val k = "${app.vista}|$clave"
    val destino = app.desplazados[k] ?: 0
    // Changing vista creates a new state, starting at that vista's saved position, or 0 if none
    // was saved.
    val estado = remember(k) { ScrollState(destino) }
    LaunchedEffect(estado) {
        if (estado.value != destino) estado.scrollTo(destino)
        // Every scroll change is written back. Collection stops when the state leaves composition.
        snapshotFlow { estado.value }.collect { app.desplazados[k] = it }
    }
    return estado
}

/** Fondo de barra acristalable: cristal translúcido si hay nivel de cristal; si no, color sólido. */
@Composable
private fun Modifier.fondoDeBarra(
    colorSolido: Color = Piel.FONDO,
    acento: String? = null,
): Modifier {
    val n = Cristal.nivel()
    return if (n == null) this.background(colorSolido, RectangleShape) else {
        val lado = this.cristal(n, RectangleShape, LocalFondoContenido.current, false)
        lado.drawWithContent {
            drawContent()
            // acento goes through parseColor, which throws IllegalArgumentException for a string
            // it cannot parse. The tint is drawn over the content at 18% alpha.
            if (acento != null) drawRect(Color(android.graphics.Color.parseColor(acento)), alpha = 0.18f)
        }
    }
}
