package com.zaldetec.nativa.pantallas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.ColeccionConf
import com.zaldetec.nativa.ui.App

// Loads the first works of this type in the collection; on failure the list stays empty.
@Composable
public inline fun DeUnTipo.observar(coleccion: ColeccionConf) {
    // A change to coleccion or this cancels the running load and starts a new one.
    LaunchedEffect(coleccion, this) {
        try {
            val fuente = Catalogos.fuenteDeColeccion(coleccion, tipo)
            val iniciales = fuente.mas(4)
            // total never drops below the number loaded. For example, 4 loaded with fuente.total 0
            // gives 4.
            total = maxOf(iniciales.size, fuente.total)
            obras = iniciales
        } catch (e: Exception) {
            // total keeps its previous value.
            obras = emptyList()
        }
    }
}

// Moves focus to the first non-empty collection row, unless something else already owns the focus.
@Composable
public inline fun enfocarPrimeraColeccion(listas: Boolean, app: App, llenas: List<DeUnTipo>) {
    LaunchedEffect(listas, llenas) {
        if (!listas) {
            return@LaunchedEffect
        }
        // Wait two frames so the rows are laid out before looking them up.
        withFrameNanos { }
        withFrameNanos { }
        val foco = app.nav.foco
        // While motor.encima is set, focus is left alone.
        if (!app.nav.motor.encima) {
            if (foco != null) {
                val barraGrupo = app.barraGrupo
                // Focus outside barraGrupo, or any focus with no barraGrupo, is kept.
                if (barraGrupo == null || !barraGrupo.contiene(foco)) {
                    return@LaunchedEffect
                }
            }
            // A pending focoAlVolver takes precedence.
            if (app.focoAlVolver == null) {
                val tipo = llenas.firstOrNull()
                if (tipo != null) {
                    // The key must match the row's label exactly; no match leaves focus unchanged.
                    val elemento = app.nav.buscar("colección: " + tipo.rotulo)
                    if (elemento != null) {
                        app.nav.enfocar(elemento)
                    }
                }
            }
        }
    }
}
