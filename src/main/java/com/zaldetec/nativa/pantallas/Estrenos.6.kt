package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.addons.app.estrenos.FuenteTmdb
import com.zaldetec.nativa.addons.app.estrenos.Plataformas
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

@Composable
private fun ContenidoFiltros(app: App) {
    // Los cambios se escriben en el singleton con `poner`.
    val f = Estrenos.filtros
    // Every change copies this snapshot `f` and hands the whole copy to `poner`, so the handlers
    // read the values shown when this was composed.
    SelectorPais(f) { Estrenos.poner(f.copy(pais = it)) }

    Texto("Disponibilidad", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "disponibilidad", espacio = 8.dp) {
        for ((clase, etiq) in FiltrosEstrenos.CLASES) {
            Chip(etiq, clase in f.clases, {
                // Toggle: removes the class if present, adds it otherwise; a set keeps it from
                // repeating.
                Estrenos.poner(f.copy(clases = if (clase in f.clases) f.clases - clase else f.clases + clase))
            })
        }
    }
    Texto("Plataformas", 13f, Piel.TEXTO, FontWeight.Bold)
    // Plataformas del país, traídas de TMDB; se vacían al cambiar de país efectivo.
    var dePais by remember(f.paisEfectivo) { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Keyed on the effective country, so changing it cancels the running query and starts a new
    // one.
    LaunchedEffect(f.paisEfectivo) {
        // Si falla la consulta, la lista queda vacía.
        dePais = try {
            FuenteTmdb.plataformasDe(f.paisEfectivo)
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Une las del país, las de los estrenos traídos y las elegidas, sin repetir código; como mucho 48.
    val plataformasLista = remember(dePais, Estrenos.todos, f.plataformas) {
        // Earlier sources win the name: the country's list first, then the fetched releases, and
        // chosen codes only get a Plataformas.nombre label if no one else named them. Chosen codes
        // come last, so past 48 entries some may get no chip.
        buildMap<String, String> {
            dePais.forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            Estrenos.plataformasDeLoTraido(Estrenos.todos).forEach { (c, nombre) -> putIfAbsent(c, nombre) }
            f.plataformas.forEach { putIfAbsent(it, Plataformas.nombre(it)) }
        }.entries.take(48).map { it.key to it.value }
    }
    // Only shown when all three sources are empty; the «Todas» chip still appears.
    if (plataformasLista.isEmpty()) {
        Nota("Las plataformas aparecen al cargar los estrenos.", 12f)
    }
    NavFilaPartida(id = "plataformas", espacio = 8.dp) {
        // «Todas» borra las elegidas (vacío = sin filtro).
        Chip("Todas", f.plataformas.isEmpty(), { Estrenos.poner(f.copy(plataformas = emptySet())) })
        for ((codigo, nombre) in plataformasLista) {
            Chip(nombre, codigo in f.plataformas, {
                Estrenos.poner(f.copy(plataformas = if (codigo in f.plataformas) f.plataformas - codigo else f.plataformas + codigo))
            }, id = "plataforma $codigo")
        }
    }
    Texto("Géneros", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "géneros", espacio = 8.dp) {
        for ((id, nombre) in FiltrosEstrenos.GENEROS) {
            Chip(nombre, id in f.generos, {
                Estrenos.poner(f.copy(generos = if (id in f.generos) f.generos - id else f.generos + id))
            })
        }
    }
    Texto("Series", 13f, Piel.TEXTO, FontWeight.Bold)
    Casilla("Todos los capítulos (no solo series nuevas y estrenos de temporada)", f.capitulos, { nuevo -> Estrenos.poner(f.copy(capitulos = nuevo)) })
    Texto("Orden de cada día", 13f, Piel.TEXTO, FontWeight.Bold)
    NavFilaPartida(id = "orden", espacio = 8.dp) {
        for ((clave, etiq) in FiltrosEstrenos.ORDENES) {
            // Single choice: picking a key replaces the previous order.
            Chip(etiq, f.orden == clave, { Estrenos.poner(f.copy(orden = clave)) })
        }
    }
    NavFila(id = "botones de filtros", espacio = 12.dp) {
        // «Restablecer»: todos los filtros a su valor por defecto, salvo `fuera`.
        Boton("Restablecer", { Estrenos.poner(FiltrosEstrenos(fuera = f.fuera)) }, Icons.Filled.FilterAltOff, Estilo.CONTORNO)
    }
}
