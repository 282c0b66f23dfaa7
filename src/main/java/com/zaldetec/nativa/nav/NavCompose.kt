/*
 * Builds a tree of focus groups and focusable elements for navigation by keys. rememberGrupo keeps
 * one GrupoUi per call site, rewrites its settings on every composition and attaches it to the
 * group read from LocalGrupo. Dentro then provides that group to its content, so nested groups and
 * Enfocable elements attach under it. The column, row, flow-row, grid and box wrappers each pair a
 * group with a Compose layout and tag that layout with Modifier.grupo, which stores its placement
 * coordinates and bumps nav.version when placement or size changes. Enfocable registers an
 * ElementoUi, derives focus by keys from nav.foco and nav.porToque, and animates a scale and a
 * rounded frame; a Navegador must be provided through LocalNav above all of this.
 */
package com.zaldetec.nativa.nav

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.ui.Animar
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Rendimiento
import com.zaldetec.nativa.ui.soloALaVista
import kotlin.math.max
import kotlin.math.min

/**
 * The null default leaves a group with no parent when no group encloses it.
 */
val LocalGrupo = staticCompositionLocalOf<GrupoUi?> { null }
/**
 * With no provider, reading this throws "Sin navegador".
 */
val LocalNav = staticCompositionLocalOf<Navegador> { error("Sin navegador") }

val COLOR_SIN = Color.Transparent

/** Hace de `grupo` el grupo actual para el contenido. */
@Composable
fun Dentro(grupo: GrupoUi, contenido: @Composable () -> Unit) {
    CompositionLocalProvider(LocalGrupo provides grupo, contenido)
}

@Composable
fun rememberGrupo(tipo: Tipo, nombre: String = "", entradaInicio: Boolean = false,
                  entera: Boolean = false, elegido: Int? = null, anclado: Boolean = false,
                  elegidoDeLado: Boolean = false, raiz: Boolean = false, atrapaFoco: Boolean = false,
                  orden: Int? = null): GrupoUi {
    val nav = LocalNav.current
    // Anchored, root and focus-trapping groups are never attached to the enclosing group, even
    // when one exists.
    val padre = if (anclado || raiz || atrapaFoco) null else LocalGrupo.current
    // Keyed only on the navigator, so changed parameters reuse this group and are copied onto it
    // below on every composition.
    val grupo = remember(nav) { GrupoUi(tipo, nombre, nav) }
    grupo.tipo = tipo; grupo.nombre = nombre
    grupo.entradaInicio = entradaInicio; grupo.entera = entera; grupo.elegido = elegido
    grupo.elegidoDeLado = elegidoDeLado
    // The group is re-added only when its parent differs by identity, so a recomposition under the
    // same parent skips anadir.
    if (padre != null && grupo.padre !== padre) padre.anadir(grupo)
    // A null orden keeps whatever order the group already had.
    if (orden != null) grupo.orden = orden
    // QuitarGrupo supplies the disposal result, so it runs when this group leaves composition.
    DisposableEffect(grupo) { QuitarGrupo(grupo) }
    return grupo
}

/** Sitúa al grupo: punto de traer visible + encaje para el mapa. */
private fun Modifier.sitio(sitio: ConSitio, nav: Navegador) = this
    .bringIntoViewRequester(sitio.traer)
    .onPlaced {
        // Only a new coordinates object counts as a move; the version counter is not bumped for
        // the same one.
        if (sitio.coords !== it) {
            sitio.coords = it
            nav.version++
        }
    }
    .onSizeChanged { nav.version++ }

@Composable
fun NavColumna(
    modifier: Modifier = Modifier,
    nombre: String = "",
    entradaInicio: Boolean = false,
    elegido: Int? = null,
    entera: Boolean = false,
    espacio: Dp = 0.dp,
    alineacion: Alignment.Horizontal = Alignment.Start,
    elegidoDeLado: Boolean = false,
    clave: String = "",
    separacion: Dp = espacio,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // When nombre is empty, clave becomes the group's name.
    val g = rememberGrupo(Tipo.COLUMNA, nombre.ifEmpty { clave }, entradaInicio, entera, elegido, elegidoDeLado = elegidoDeLado)
    Dentro(g) {
        // espacio is only the default for separacion; the layout itself uses separacion.
        Column(modifier.grupo(g), Arrangement.spacedBy(separacion), alineacion, content = contenido)
    }
}

@Composable
fun NavFila(
    modifier: Modifier = Modifier,
    nombre: String = "",
    entradaInicio: Boolean = false,
    elegido: Int? = null,
    entera: Boolean = false,
    espacio: Dp = 0.dp,
    alineacion: Alignment.Vertical = Alignment.CenterVertically,
    /** Grupo sin entrada propia. */
    sinEntrada: Boolean = false,
    clave: String = "",
    separacion: Dp = espacio,
    contenido: @Composable RowScope.() -> Unit,
) {
    val g = rememberGrupo(Tipo.FILA, nombre.ifEmpty { clave }, entradaInicio, entera, elegido)
    // Set after rememberGrupo, which takes no parameter for it, and rewritten on every
    // composition.
    g.sinEntrada = sinEntrada
    Dentro(g) {
        Row(modifier.grupo(g), Arrangement.spacedBy(separacion), alineacion, content = contenido)
    }
}

/** Fila que parte a otra línea debajo si no cabe. */
@Composable
fun NavFilaPartida(
    modifier: Modifier = Modifier,
    nombre: String = "",
    espacio: Dp = 12.dp,
    lineas: Dp = 8.dp,
    elegido: Int? = null,
    contenido: @Composable FlowRowScope.() -> Unit,
) {
    // partible marks this row as one that wraps into more lines.
    val g = rememberGrupo(Tipo.FILA, nombre, elegido = elegido)
    g.partible = true
    Dentro(g) {
        FlowRow(
            modifier.grupo(g), Arrangement.spacedBy(espacio), Arrangement.spacedBy(lineas),
            Alignment.CenterVertically, content = contenido,
        )
    }
}

/** Rejilla que parte sola en líneas, con el mismo hueco entre filas y columnas. */
@Composable
fun NavRejilla(
    modifier: Modifier = Modifier,
    nombre: String = "",
    hueco: Dp = 8.dp,
    recorrible: Boolean = false,
    elegido: Int? = null,
    contenido: @Composable FlowRowScope.() -> Unit,
) {
    // recorrible goes in positionally as the entradaInicio argument.
    val g = rememberGrupo(Tipo.REJILLA, nombre, recorrible, elegido = elegido)
    Dentro(g) {
        FlowRow(
            modifier.grupo(g), Arrangement.spacedBy(hueco), Arrangement.spacedBy(hueco),
            content = contenido,
        )
    }
}

/** Caja superpuesta. */
@Composable
fun NavCaja(
    tipo: Tipo,
    modifier: Modifier = Modifier,
    nombre: String = "",
    entera: Boolean = false,
    contenido: @Composable BoxScope.() -> Unit,
) {
    val g = rememberGrupo(tipo, nombre, entera = entera)
    Dentro(g) {
        Box(modifier.grupo(g), content = contenido)
    }
}

/**
 * Groups get the same placement tracking as elements, using the group's own navigator.
 */
fun Modifier.grupo(g: GrupoUi) = sitio(g, g.nav)

/**
 * Un elemento con foco. El contenido recibe si el elemento tiene el foco por
 * teclas (no por toque).
 */
@Composable
fun Enfocable(
    nombre: String,
    modifier: Modifier = Modifier,
    radio: Dp = 10.dp,
    enfocable: Boolean = true,
    sobreAcento: Boolean = false,
    alPulsar: (() -> Unit)? = null,
    alMenu: (() -> Unit)? = null,
    alEnfocar: (() -> Unit)? = null,
    alTecla: ((Dir) -> Boolean)? = null,
    /** Deja el hueco del marco arriba y abajo. */
    hueco: Boolean = true,
    /** No dibuja el marco de foco. */
    sinMarco: Boolean = false,
    justo: Boolean = false,
    /** Recibe el elemento en cada composición. */
    alRegistrado: ((ElementoUi) -> Unit)? = null,
    /** Contenido que se muestra debajo; con él la escala se aplica a toda la columna. */
    brotar: (@Composable () -> Unit)? = null,
    principal: Boolean = false,
    onClick: (() -> Unit)? = null,
    contenido: @Composable BoxScope.(Boolean) -> Unit,
) {
    val nav = LocalNav.current
    val grupo = LocalGrupo.current
    // One element per navigator; the fields below are rewritten on every composition.
    val el = remember(nav) { ElementoUi(nombre, nav) }
    // alPulsar wins over onClick when both are given.
    el.nombre = nombre; el.principal = principal; el.alPulsar = alPulsar ?: onClick; el.alMenu = alMenu; el.alEnfocar = alEnfocar; el.alTecla = alTecla
    el.sobreAcento = sobreAcento; el.justo = justo
    // The version counter is bumped only when enfocable actually changes.
    if (el.activo != enfocable) {
        el.activo = enfocable; nav.version++
    }
    // Same rule as for groups: anadir runs only when the element's parent is a different group.
    if (grupo != null && el.padre !== grupo) grupo.anadir(el)
    DisposableEffect(el) { AlQuitarElemento(el, nav) }

    // Called on every composition, not just the first.
    if (alRegistrado != null) alRegistrado.invoke(el)

    // Foco por teclas, no por toque.
    val yo = remember(el) { derivedStateOf { nav.foco === el && !nav.porToque } }

    // Lado mayor del elemento en dp, medido en el layout.
    val density = LocalDensity.current
    // Holds the larger side in dp, written from onSizeChanged without causing recomposition. It
    // starts at 100 so the scale has a size before the first measurement.
    val medidaPx = remember { floatArrayOf(100f) }
    // In light mode the duration is 0, so the value jumps straight between 0 and 1.
    val anim = animateFloatAsState(
        targetValue = if (yo.value) 1f else 0f,
        animationSpec = tween(if (Rendimiento.ligero) 0 else 120, easing = FastOutSlowInEasing),
        label = "crecer",
    )
    // The frame uses Piel.TEXTO on accent backgrounds and Piel.ROSA elsewhere.
    val l = if (sobreAcento) Piel.TEXTO else Piel.ROSA

    // Crece más cuanto más pequeño es el elemento (como mucho un 4 %), menos lo hundido.
    fun escala() = (min(1.04f, 10f / max(medidaPx[0], 1f) + 1f) - 1f) * anim.value + 1f - nav.hundidoDe(el)

    // The pointer handler is keyed on the element, so it restarts only when the element changes.
    val tactil = Modifier.pointerInput(el, TocarManejador(nav, el))

    val cuerpo = @Composable {
        Box(
            Modifier.sitio(el, nav)
                .onSizeChanged { medidaPx[0] = max(it.width, it.height) / density.density }
                .then(
                    if (!Rendimiento.ligero && brotar == null) {
                        // Growth is min(0.04, 10 / size). A 100 dp element grows by 4 %, a 400 dp
                        // one by 2.5 % (1.025 at full animation), and nav.hundidoDe(el) is
                        // subtracted afterwards.
                        Modifier.graphicsLayer { val e = escala(); scaleX = e; scaleY = e }
                    } else Modifier
                )
                .then(if (enfocable) tactil else Modifier)
                .then(modifier)
                .drawWithContent {
                    drawContent()
                    // Con animaciones activas el marco sigue a la animación; si no, al foco.
                    val fuerza = if (!Animar.activas) (if (yo.value) 1f else 0f) else anim.value
                    if (fuerza > 0f && !sinMarco) {
                        // The 1.5 dp stroke is inset by half its width so it stays inside the
                        // bounds, and the corner radius shrinks by the same half. For example,
                        // radio 10 dp becomes 9.25 dp, clamped at 0.
                        val gr = 1.5.dp.toPx()
                        val rPx = radio.toPx()
                        drawRoundRect(
                            color = l.copy(alpha = l.alpha * fuerza), topLeft = Offset(gr / 2, gr / 2),
                            size = Size(size.width - gr, size.height - gr), cornerRadius = CornerRadius(max(0f, rPx - gr / 2)), style = Stroke(width = gr),
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) { contenido(yo.value) }
    }

    val exterior = if (hueco) {
        // The vertical padding reserves room for the frame and the scale growth;
        // soloALaVista(false) is applied either way.
        Modifier.soloALaVista(false).padding(vertical = Navegador.HUECO_MARCO)
    } else Modifier.soloALaVista(false)

    if (brotar == null) {
        Box(exterior, contentAlignment = Alignment.TopStart) { cuerpo() }
    } else {
        // With brotar, the scale moves to the whole column, so the content below grows with the
        // element; the inner Box then skips its own scale.
        Column(
            if (Rendimiento.ligero) exterior else exterior.graphicsLayer { val e = escala(); scaleX = e; scaleY = e },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            cuerpo()
            // The extra content sits 8 dp below the element, outside its frame and touch area.
            Box(Modifier.padding(top = 8.dp)) { brotar() }
        }
    }
}
