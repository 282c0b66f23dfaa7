package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.catalogo.Generos
import com.zaldetec.nativa.datos.Anuncios
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.TarjetaPublicidad
import com.zaldetec.nativa.ui.soloALaVista
import com.zaldetec.nativa.ui.correDeLado
import java.time.LocalDate

/** Los chips de géneros de la barra de filtros, con "Todos" delante. */
@Composable
private fun FlowRowScope.ContenidoFiltros(filtros: FiltrosEstrenos) {
    Chip(
        "Todos",
        filtros.generos.isEmpty(),
        { Estrenos.poner(filtros.copy(generos = emptySet())) },
        resaltado = "Todos los géneros",
    )
    Generos.TODOS.map { it.first }.forEach { canon ->
        Chip(
            Generos.etiqueta(canon),
            canon in filtros.generos,
            {
                Estrenos.poner(
                    filtros.copy(
                        generos =
                            if (canon in filtros.generos) filtros.generos - canon
                            else filtros.generos + canon,
                    )
                )
            },
            resaltado = canon,
        )
    }
}

/**
 * Una fecha: la barra con el nombre del día y la cifra, y hasta doce carteles de ese día en fila.
 * Con un índice, un anuncio propio entra en esa posición de la fila.
 */
@Composable
private fun FilaDelDia(
    app: App,
    fecha: LocalDate,
    estrenos: List<Estreno>,
    hoyIndex: Int? = null,
    alMirarElDia: () -> Unit,
) {
    val m = LocalMedidas.current
    Column(Modifier.soloALaVista(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // La barra del día: el nombre y la cifra.
        Box(Modifier.padding(start = m.margen, top = 6.dp)) {
            // The count is of all the day's releases, not just the twelve shown.
            Texto(
                "${nombreDia(fecha)} · ${estrenos.size}",
                if (m.movil) 16f else 17f,
                Piel.TEXTO,
                peso = FontWeight.Bold,
                envolver = false,
            )
        }
        // Cada día va en su propia fila desplazable.
        Box(Modifier.fillMaxWidth().correDeLado("día $fecha")) {
            NavFila(Modifier.padding(horizontal = m.margen), "día $fecha", separacion = m.sepCartel, alineacion = Alignment.Top) {
                // The ad is picked by day of year and is only built when an index is given.
                val inicio = if (hoyIndex != null) Anuncios.para(fecha.dayOfYear) else null
                val visibles = estrenos.take(12)
                visibles.forEachIndexed { i, estreno ->
                    if (inicio != null && hoyIndex != null && i == hoyIndex) TarjetaPublicidad(app, inicio)
                    // Keying by clave keeps each poster's state with its release rather than its
                    // position, which shifts when the ad is inserted.
                    key(estreno.clave) { CartelEstreno(app, estreno) }
                }
                // When the index is at or past the number of visible posters, the ad goes at the
                // end, so it still shows. For example, with 5 releases and index 8 it follows the
                // fifth poster.
                if (inicio != null && hoyIndex != null && hoyIndex >= visibles.size) TarjetaPublicidad(app, inicio)
                // The link carries the hidden count: 20 releases leave 8 behind it.
                if (estrenos.size > 12) VerElDia(estrenos.size - 12, alMirarElDia)
            }
        }
    }
}

@Composable
private fun Mensaje(texto: String) {
    val m = LocalMedidas.current
    Box(Modifier.padding(start = m.margen, end = m.margen, top = 16.dp)) {
        Texto(texto, 14f, Piel.TENUE)
    }
}
