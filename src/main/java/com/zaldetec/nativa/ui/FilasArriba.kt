package com.zaldetec.nativa.ui

import androidx.compose.foundation.ExperimentalFoundationApi

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import java.util.IdentityHashMap
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.ElementoUi
import kotlin.math.max

/**
 * Especificación de desplazamiento que, si el foco está dentro de una de las
 * `filas` registradas, lleva esa fila entera al borde superior de la `vista`;
 * si no está en ninguna fila, lleva el foco al borde con el margen `hueco`.
 * Si lo que se quiere mostrar no cabe en la vista, o el foco está fuera de la
 * parte visible, se usa el cálculo de LoJusto.
 */
class FilasArriba(
    /** El foco actual (rectángulo en coordenadas raíz, como las filas). */
    private val foco: () -> Rect?,
    /** Margen añadido por encima del foco cuando no está en ninguna fila. */
    private val hueco: Float
) : BringIntoViewSpec {
    internal var vista: LayoutCoordinates? = null
    internal val filas = IdentityHashMap<Any, LayoutCoordinates>()
    /** Alto visible del scroll. */
    var altoVista by mutableIntStateOf(0)

    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        // LoJusto's result is the fallback for every early return below.
        val intacto = LoJusto.calculateScrollDistance(offset, size, containerSize)
        val v = vista?.takeIf { it.isAttached } ?: return intacto
        val f = foco() ?: return intacto
        val raiz = v.localToRoot(Offset.Zero).y
        val fcy = f.center.y
        // Foco fuera de la parte visible: se deja el cálculo de LoJusto
        val relativo = fcy - raiz
        // The focus centre must fall inside the area being brought into view, allowing one pixel
        // of slack at each end.
        if (relativo < offset - 1f || relativo > offset + size + 1f) return intacto
        val top: Float
        val bot: Float
        // The first attached row containing the focus centre wins; IdentityHashMap order is
        // unspecified, so overlapping rows are picked arbitrarily.
        val ancla = filas.values
            .firstOrNull { it.isAttached && fcy >= it.localToRoot(Offset.Zero).y
                && fcy <= it.localToRoot(Offset.Zero).y + it.size.height }
            ?.let { it.localToRoot(Offset.Zero).y.let { ry -> ry to ry + it.size.height } }
        top = ancla?.first ?: (f.top - hueco)
        bot = ancla?.second ?: f.bottom
        // Example: a row spanning 300 to 900 in a 500-high container gives 600 > 500, so LoJusto
        // decides.
        if (bot - top > containerSize) return intacto      // no cabe: no tocar
        // Lleva el borde superior de la fila (o del foco con su margen) arriba de la vista
        return top - raiz
    }

    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = if (Rendimiento.ligero) SnapSpec() else spring()
}

/** El [FilasArriba] activo; null fuera de TV o fuera de [DentroDeFilas]. */
val LocalFilasArriba = staticCompositionLocalOf<FilasArriba?> { null }

/**
 * Sólo en TV: crea el [FilasArriba] que sigue el sitio del elemento con foco. El margen es
 * la separación de carteles menos 3, con un mínimo de 4, en píxeles.
 */
@Composable
fun rememberFilasArriba(): FilasArriba? {
    val medidas = LocalMedidas.current
    if (!medidas.tv) {
        return null
    }
    val app = LocalApp.current
    val density = LocalDensity.current.density
    // Rebuilt whenever the app, the measures or the density change.
    return remember(app, medidas, density) {
        FilasArriba(
            { (app.nav.foco as? ElementoUi)?.sitio },
            (medidas.sepCartel - 3f).coerceAtLeast(4f) * density
        )
    }
}

/** Usa [arriba] como `BringIntoViewSpec` del contenido; sin él, el contenido queda tal cual. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlinearFilas(arriba: FilasArriba?, content: @Composable () -> Unit) {
    if (arriba == null) {
        content()
    } else {
        CompositionLocalProvider(LocalBringIntoViewSpec provides arriba, content = content)
    }
}

/**
 * Dentro de las filas el desplazamiento interno es el justo ([LoJusto]) y las filas
 * pueden registrarse en [arriba] a través de [LocalFilasArriba].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DentroDeFilas(arriba: FilasArriba?, content: @Composable () -> Unit) {
    if (arriba == null) {
        content()
    } else {
        // Inner scrolls get LoJusto, so only the outer container applies arriba's spec.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides LoJusto,
            LocalFilasArriba provides arriba,
            content = content
        )
    }
}

/** Hueco final para que la última fila también pueda subir arriba del todo. */
@Composable
fun FinDeFilas(arriba: FilasArriba?) {
    val density = LocalDensity.current.density
    // altoVista is in pixels, so it is turned into dp first. For example, 1080 px at density 2
    // gives 540 − 100 = 440 dp. Before the view is measured, the height stays at 40 dp.
    val alto = if (arriba != null) max(40f, arriba.altoVista / density - 100f) else 40f
    Box(Modifier.height(alto.dp))
}

/** Registra la fila en el [FilasArriba] actual mientras está en la composición. */
fun filaArriba(): Modifier = Modifier.composed {
    val r = LocalFilasArriba.current ?: return@composed Modifier
    // A fresh object per row instance serves as the map key, so two rows never share an entry,
    // even with equal coordinates.
    val clave = remember { Any() }
    // Keyed on r, so if the FilasArriba changes, the row's entry is removed from the old one.
    DisposableEffect(r) {
        onDispose { r.filas.remove(clave) }
    }
    // Runs on every placement, so the map always holds the row's latest coordinates.
    Modifier.onPlaced { r.filas[clave] = it }
}

/** Informa a [arriba] de la vista que contiene las filas y de su alto. */
fun vistaDeFilas(arriba: FilasArriba?): Modifier {
    if (arriba == null) {
        return Modifier
    }
    return Modifier
        .onPlaced { arriba.vista = it }
        .onSizeChanged { arriba.altoVista = it.height }
}
