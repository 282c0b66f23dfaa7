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

@Composable
private fun vistaActual(
    ui: GrupoUi,
    app: App,
    holder: SaveableStateHolder,
    set: HashSet<String>,
    z: Boolean,
    medidas: Medidas,
    z1: Boolean,
    function: Function3<Any?, Any?, Any?, Unit>,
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
    function: Function3<Any?, Any?, Any?, Unit>,
    app: App,
) {
    CompositionLocalProvider(LocalRelojEnCabecera provides z) {
        contenidoVistaFunc(function, app)
    }
}

@Composable
private fun contenidoVistaFunc(
    function: Function3<Any?, Any?, Any?, Unit>,
    app: App,
) {
    function.invoke(app.vista, currentComposer, 0)
}

private fun luzFondo(scope: DrawScope) {
    scope.luzDeFondo(Cristal.luz)
}

@Composable
private fun dentro(
    ui: GrupoUi,
    medidas: Medidas,
    z: Boolean,
    z1: Boolean,
    z2: Boolean,
    app: App,
    function: Function3<Any?, Any?, Any?, Unit>?,
    modifier: Modifier?,
    s: String?,
) {
    Dentro(ui) {
        contenidoDentro(medidas, z, ui, z1, z2, app, function, modifier, s)
    }
}
