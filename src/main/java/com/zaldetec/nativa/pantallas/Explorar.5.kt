package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material.icons.rounded.JoinFull
import androidx.compose.material.icons.rounded.JoinInner
import androidx.compose.runtime.Composable
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Selector

// Secciones de filtros de Explorar: el rango de años, la cabecera de géneros y los
// segmentos "con todos" / "con alguno".
// Usados aquí, declarados en otra parte de este archivo:
// @Composable fun CabeceraPlegable(titulo: String, abierto: Boolean, nombre: String, alternar: () -> Unit)
// fun poner(estado: EstadoExplorar, filtros: FiltrosExplorar)
// @Composable fun Segmento(etiqueta: String, icono: ImageVector, seleccionado: Boolean, nombre: String, alElegir: () -> Unit)
// fun enfocarTrasPintar(app: App, texto: String)

// Fila de años: el chip "Todos los años" y los selectores "Desde" y "Hasta".
@Composable
private fun filtroAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    NavFila(nombre = "años", espacio = 10) {
        selectoresAnios(filtros, estado, anioActual, listaAnios)
    }
}

/**
 * Con todos los años elegidos, el chip pasa a la última década (de [anioActual] - 10
 * a [anioActual]); si no, quita el rango. Los selectores solo se habilitan con un rango.
 */
@Composable
private fun RowScope.selectoresAnios(
    filtros: FiltrosExplorar,
    estado: EstadoExplorar,
    anioActual: Int,
    listaAnios: List<Int?>,
) {
    // An empty range, with both bounds null, counts as "all years".
    val todos = filtros.desde == null && filtros.hasta == null

    Chip(
        "Todos los años",
        todos,
        {
            // This toggles. From "all years" it sets the last decade, so with anioActual 2024 the
            // range is 2014 to 2024. Otherwise it clears both bounds.
            val desde = if (todos) anioActual - 10 else null
            val hasta = if (todos) anioActual else null
            poner(estado, filtros.copy(desde = desde, hasta = hasta))
        },
        Icons.Rounded.AllInclusive,
    )

    // Labels keep the order of listaAnios, so the index from alElegir maps straight back to a
    // year. Null entries are shown as "Cualquiera".
    val etiquetas = listaAnios.map { it?.toString() ?: "Cualquiera" }

    Selector(
        etiqueta = "Desde",
        etiquetas = etiquetas,
        posicion = listaAnios.indexOf(filtros.desde),
        alElegir = { poner(estado, filtros.copy(desde = listaAnios[it])) },
        anchoMax = 127f,
        mostrarEnFila = !todos,
    )

    Selector(
        etiqueta = "Hasta",
        etiquetas = etiquetas,
        posicion = listaAnios.indexOf(filtros.hasta),
        alElegir = { poner(estado, filtros.copy(hasta = listaAnios[it])) },
        anchoMax = 127f,
        mostrarEnFila = !todos,
    )
}

/**
 * Cabecera plegable de géneros. Plegada y con varios géneros elegidos, el título
 * indica el modo (con todos / con alguno). Al abrir se enfoca el segmento del modo
 * activo; al cerrar, la propia cabecera.
 */
@Composable
private fun RowScope.cabeceraGeneros(estado: EstadoExplorar, filtros: FiltrosExplorar, app: App) {
    val titulo = if (!estado.generosAbiertos && filtros.generos.size > 1) {
        if (filtros.todos) "Géneros · con todos" else "Géneros · con alguno"
    } else {
        "Géneros"
    }
    CabeceraPlegable(titulo, estado.generosAbiertos, "Géneros") {
        // Read before flipping, so the focus target follows the previous state. Closing focuses
        // the header, and opening focuses the active mode segment.
        val abiertos = estado.generosAbiertos
        estado.generosAbiertos = !abiertos
        // Focus is moved only when navigation is not by touch.
        if (!app.nav.porToque) {
            enfocarTrasPintar(
                app,
                if (abiertos) "Géneros"
                else if (filtros.todos) "géneros: con todos" else "géneros: con alguno",
            )
        }
    }
}

// Modo de combinación de los géneros elegidos: todos a la vez o cualquiera de ellos.
@Composable
private fun RowScope.opcionesAlcance(filtros: FiltrosExplorar, estado: EstadoExplorar) {
    // These names must match the strings passed to enfocarTrasPintar in cabeceraGeneros, or focus
    // on opening finds no segment.
    Segmento(
        "Con todos",
        Icons.Rounded.JoinInner,
        filtros.todos,
        "géneros: con todos",
    ) { poner(estado, filtros.copy(todos = true)) }

    Segmento(
        "Con alguno",
        Icons.Rounded.JoinFull,
        !filtros.todos,
        "géneros: con alguno",
    ) { poner(estado, filtros.copy(todos = false)) }
}
