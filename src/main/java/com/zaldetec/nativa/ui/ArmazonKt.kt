package com.zaldetec.nativa.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.GrupoUi
import com.zaldetec.nativa.nav.grupo
import java.util.HashSet
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
internal fun vistaActual(
    ui: GrupoUi,
    app: App,
    holder: SaveableStateHolder,
    set: HashSet<String>,
    z: Boolean,
    medidas: Medidas,
    z1: Boolean,
    function: @Composable (Vista) -> Unit,
) {
    Box(Modifier.fillMaxSize().grupo(ui)) {
        // Keying by view gives each view its own remember slots, so primero and paso are
        // recomputed on every view change.
        key(app.vista) {
            val s = app.vista.toString()
            // A view reopened from the top starts with fresh saved state and scroll positions.
            if (app.desdeArriba.remove(s)) {
                // Cleared before SaveableStateProvider(s) below, so the provider restores nothing
                // for this view.
                holder.removeState(s)
                val predicado = remember(s) { { clave: String -> filtroPrefijoVista(s, clave) } }
                app.desplazados.keys.removeAll(predicado)
            }
            set.add(s)
            // True only when this view differs from the last one shown.
            val primero = remember {
                val nueva = app.vistaLlegada != s
                app.vistaLlegada = s
                nueva
            }
            // Captured once per view, so the entrance keeps the transition type and direction set
            // when the view arrived, even if they change later.
            val paso = remember { Pair(app.pasoTipo, app.pasoDir) }
            // Desktop-width layouts only animate when z is false.
            Box(Modifier.fillMaxSize().entrada(paso.first, paso.second, !z && !medidas.movil, primero)) {
                holder.SaveableStateProvider(s) {
                    contenidoVista(z1, function, app)
                }
            }
        }
    }
}

// Keys have the form "view|suffix"; matches those belonging to the given view.
private fun filtroPrefijoVista(
    s: String,
    it: String,
): Boolean {
    // substringBefore returns the whole key when it has no '|', so both "lista|3" and "lista"
    // match view "lista", but "listas|3" does not.
    return it.substringBefore('|') == s
}

@Composable
private fun contenidoVista(
    z: Boolean,
    function: @Composable (Vista) -> Unit,
    app: App,
) {
    CompositionLocalProvider(LocalRelojEnCabecera provides z) {
        contenidoVistaFunc(function, app)
    }
}

@Composable
private fun contenidoVistaFunc(
    function: @Composable (Vista) -> Unit,
    app: App,
) {
    function(app.vista)
}

private fun luzFondo(scope: DrawScope) {
    scope.luzDeFondo(Cristal.luz)
}

@Composable
internal fun dentro(
    ui: GrupoUi,
    medidas: Medidas,
    z: Boolean,
    z1: Boolean,
    z2: Boolean,
    app: App,
    function: @Composable (Modifier) -> Unit,
    modifier: Modifier,
    s: String,
) {
    Dentro(ui) {
        ArmazonContenido(medidas, z, ui, z1, z2, app, function, modifier, s)
    }
}

// Contenido del armazón: elige cómo se disponen las barras y el contenido
// según las medidas de la pantalla y el modo de las barras.
@Composable
private fun ArmazonContenido(
    medidas: Medidas,
    superpuesto: Boolean,
    ui: GrupoUi,
    cabeceraArriba: Boolean,
    barraCompacta: Boolean,
    app: App,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier,
    titulo: String,
) {
    if (medidas.movil && superpuesto) {
        // Barras móviles encima del contenido: se miden sus alturas reales
        // para dejar el hueco que ocupan.
        Box(Modifier.fillMaxSize().grupo(ui)) {
            // Both heights start at 0, so the first frame leaves no gap. onSizeChanged then stores
            // the measured pixels, and the change recomposes with the real values.
            var alturaArriba by remember { mutableStateOf(0) }
            var alturaAbajo by remember { mutableStateOf(0) }
            BarraMovilArriba(app, Modifier.align(Alignment.TopCenter).zIndex(1f).onSizeChanged { alturaArriba = it.height })
            val densidad = LocalDensity.current
            // Pixels become dp at the current density. For example, a top bar of 168 px at density
            // 2.0 gives 84.dp of top gap.
            val huecoValores = PaddingValues(
                0.dp,
                with(densidad) { alturaArriba.toDp() },
                0.dp,
                with(densidad) { alturaAbajo.toDp() },
            )
            // Exactly one path gets the gap: either the view reads it through LocalHueco, or it is
            // applied as padding. It is never both, so it is not counted twice.
            val conHuecoLocal = conHueco(app.vista)
            CompositionLocalProvider(
                LocalHueco provides (if (conHuecoLocal) huecoValores else PaddingValues(0.dp)),
            ) {
                // Si la vista no gestiona el hueco por sí misma, se aplica como relleno.
                content(
                    Modifier.fillMaxSize()
                        .then(if (!conHuecoLocal) Modifier.padding(huecoValores) else Modifier)
                        .then(modifier),
                )
            }
            // zIndex(1f) keeps this bar above the content, and placing it after the content does
            // the same.
            BarraMovilAbajo(app, Modifier.align(Alignment.BottomCenter).zIndex(1f).onSizeChanged { alturaAbajo = it.height })
        }
    } else if (medidas.movil) {
        // Móvil: columna [barra arriba · contenido · barra abajo].
        Column(Modifier.fillMaxSize().grupo(ui)) {
            BarraMovilArriba(app)
            // weight(1f) gives the content only the height left after both bars are measured.
            content(Modifier.weight(1f).fillMaxWidth().then(modifier))
            BarraMovilAbajo(app)
        }
    } else if (cabeceraArriba && superpuesto && barraCompacta) {
        // Cabecera arriba flotando sobre el contenido a pantalla completa.
        Box(Modifier.fillMaxSize().grupo(ui)) {
            // The bar comes before the content, so without zIndex(1f) the full-screen content
            // would draw over it.
            BarraArriba(app, titulo, barraCompacta, Modifier.zIndex(1f))
            content(Modifier.fillMaxSize().then(modifier))
        }
    } else if (cabeceraArriba) {
        // Cabecera arriba y contenido debajo.
        Column(Modifier.fillMaxSize().grupo(ui)) {
            BarraArriba(app, titulo, barraCompacta)
            content(Modifier.weight(1f).fillMaxWidth().then(modifier))
        }
    } else if (superpuesto && barraCompacta) {
        // Barra lateral flotando sobre el contenido a pantalla completa.
        Box(Modifier.fillMaxSize().grupo(ui)) {
            BarraLateral(app, titulo, barraCompacta, Modifier.zIndex(1f))
            content(Modifier.fillMaxSize().then(modifier))
        }
    } else {
        // Barra lateral a la izquierda y contenido al lado.
        Row(Modifier.fillMaxSize().grupo(ui)) {
            BarraLateral(app, titulo, barraCompacta)
            content(Modifier.weight(1f).fillMaxHeight().then(modifier))
        }
    }
}
