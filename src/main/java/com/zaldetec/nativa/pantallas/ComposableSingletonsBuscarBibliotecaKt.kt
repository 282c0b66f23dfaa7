/*
 * Holds two composable lambdas that each draw a row of Chip controls from a fixed list of key,
 * label and icon triples. Each chip compares its key with a field on EnBiblioteca (sub or tipo) to
 * show selection, and writes its key there when tapped. The Boolean argument goes to each Chip as
 * its compacto flag.
 */
package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.DownloadForOffline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zaldetec.nativa.ui.Chip

internal object ComposableSingletonsBuscarBibliotecaKt {

    // Chips that pick the library subsection (EnBiblioteca.sub)
    val chipsSub: @Composable (Boolean) -> Unit = { compacto ->
        val opciones = listOf(
            Triple("guardado", "Guardado", Icons.Rounded.Bookmark),
            Triple("seguir", "Seguir viendo", Icons.Rounded.History),
            Triple("vistos", "Vistos", Icons.Rounded.Visibility),
            Triple("local", "Local", Icons.Rounded.DownloadForOffline)
        )
        for ((clave, rotulo, icono) in opciones) {
            // The keys are distinct, so at most one chip is selected, and none is if the field
            // holds an unlisted value.
            val seleccionado = EnBiblioteca.sub == clave
            // Keyed on clave, remember keeps the same click lambda across recompositions, so each
            // Chip gets a stable callback.
            val alPulsar = remember(clave) { { EnBiblioteca.sub = clave } }
            Chip(rotulo, seleccionado, alPulsar, icono, compacto = compacto)
        }
    }

    // Chips that pick the content type (EnBiblioteca.tipo)
    val chipsTipo: @Composable (Boolean) -> Unit = { compacto ->
        val opciones = listOf(
            Triple("todo", "Todo", Icons.Rounded.Apps),
            Triple("pelicula", "Películas", Icons.Rounded.Movie),
            Triple("serie", "Series", Icons.Rounded.Tv)
        )
        for ((clave, rotulo, icono) in opciones) {
            val seleccionado = EnBiblioteca.tipo == clave
            val alPulsar = remember(clave) { { EnBiblioteca.tipo = clave } }
            Chip(rotulo, seleccionado, alPulsar, icono, compacto = compacto)
        }
    }
}
