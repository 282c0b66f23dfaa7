package com.zaldetec.nativa.ui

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
