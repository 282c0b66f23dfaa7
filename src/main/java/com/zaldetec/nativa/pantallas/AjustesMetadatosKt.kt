package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.zaldetec.nativa.addons.Addons
import com.zaldetec.nativa.catalogo.Proveedores
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Casilla
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.TituloParte

/**
 * Pestaña «Metadatos»: de dónde salen títulos, sinopsis, carteles, temporadas y
 * capítulos, por tipo (película/serie/anime), y qué fuentes usa la búsqueda.
 *
 * «Rellenar con PlayerStream» completa lo que falte con otro proveedor; la
 * casilla solo se muestra cuando el proveedor elegido no es PlayerStream.
 */
@Composable
fun MetadatosYBusqueda(ctx: App, horizontal: Float) {

    // se lee la versión de los addons para recomponer cuando cambian
    // (los addons de metadatos salen como chips addon:<id>).
    val _addonsV = Addons.version

    TituloParte("Metadatos", Icons.Filled.TravelExplore)
    Nota(
        "Origen de títulos, sinopsis, carteles, temporadas y capítulos. " +
            "PlayerStream es el predeterminado. Con otro proveedor, lo que falte o no " +
            "esté en tu idioma lo completa PlayerStream si su casilla está marcada."
    )

    // una caja por tipo de contenido
    for (t in Proveedores.TIPOS) {
        // Boxes appear in the order of Proveedores.TIPOS.
        CajaDatos(t)
    }

    TituloParte("Búsqueda", Icons.Filled.Search)
    FuentesDeBusqueda()
}

/** Qué proveedores tiran en la búsqueda manual. */
@Composable
private fun FuentesDeBusqueda() {

    CajaConexion("Fuentes de resultados", Icons.Filled.Search) {

        // Una casilla por fuente, en el orden de la búsqueda; cada una se guarda al momento.
        Proveedores.fuentesBusqueda().forEachIndexed { i, fuente ->
            if (i > 0) SeparadorFino(16)
            CheckFila(
                titulo = "Buscar en ${fuente.nombre}",
                sub = null,
                marcado = Proveedores.encendida(fuente),
                onCambio = {
                    Proveedores.ponerEncendida(fuente, it)
                    cambiado = true
                }
            )
        }

        Nota(
            "Las carátulas de la búsqueda son las de PlayerStream (la mejor fuente). " +
                "Si quitas PlayerStream, conserva las tuyas de la biblioteca."
        )
    }
}

@Composable
private fun CajaDatos(tipo: String) {
    // Any tipo other than "pelicula" or "serie" falls into the anime title and icon, so a new
    // entry in Proveedores.TIPOS would be shown as anime.
    val (titulo, icono) = when (tipo) {
        "pelicula" -> "Datos de películas" to Icons.Filled.Movie
        "serie" -> "Datos de series" to Icons.Filled.Tv
        else -> "Datos de anime" to Icons.Filled.AutoAwesome
    }
    // Focus keys below embed tipo, so chips and checkboxes stay distinct across the boxes built
    // from the same ids.
    CajaConexion(titulo, icono) {
        val opciones = Proveedores.opciones(tipo)
        // activo is compared against op.id both to highlight a chip and, as "playerstream", to
        // decide whether the fill-in checkbox appears.
        val activo = Proveedores.elegido(tipo)

        // chips de proveedores en una fila con navegación por foco.
        NavFilaPartida(
            nombre = "datos $tipo",
            espacio = 10.dp,
            contenido = {
                opciones.forEach { op ->
                    Chip(
                        op.nombre,
                        op.id == activo,
                        {
                            if (op.sePuede && op.id != activo) {
                                // Only a selectable chip that is not already active is saved, so
                                // tapping the current provider or a disabled one leaves both the
                                // setting and cambiado untouched.
                                Proveedores.poner(tipo, op.id)
                                cambiado = true
                            }
                        },
                        etiqueta = "datos $tipo: ${op.id}",
                        activo = op.sePuede
                    )
                }
            })

        // avisos de claves que faltan.
        opciones.filterNot { it.sePuede }.forEach { op ->
            if (op.id == "tmdb") Nota("Requiere la clave de TMDB en Conexiones.", 12f)
            else if (op.id == "tvdb") Nota("Requiere la clave de TVDB en Conexiones.", 12f)
        }

        // el toggle de relleno solo aplica con proveedor != PlayerStream
        if (activo != "playerstream") {
            // Only offered while another provider is active; with PlayerStream selected there is
            // nothing to fill in from it.
            Casilla(
                "Rellenar con los metadatos de PlayerStream",
                Proveedores.relleno(tipo),
                {
                    Proveedores.ponerRelleno(tipo, it)
                    cambiado = true
                },
                etiqueta = "relleno $tipo"
            )
        }

        if (tipo == "serie") {
            Nota(
                "Temporadas y capítulos siguen la numeración del proveedor elegido, " +
                    "también al buscar enlaces. Al cambiarlo, las series empezadas continúan " +
                    "donde se dejaron."
            )
        } else if (tipo == "anime") {
            Nota(
                "Se detecta automáticamente (animación japonesa). Con PlayerStream, el anime " +
                    "se trata como el resto de series y películas."
            )
        }

        // nota guía cuando no hay ningún chip addon:<id>.
        val tieneAddon = Proveedores.opciones(tipo).any { it.id.startsWith("addon:") }
        // Matches by the "addon:" id prefix; a single installed metadata addon for this tipo hides
        // the hint.
        if (!tieneAddon) {
            Nota("Los addons de metadatos (p. ej., AIOMetadata) aparecen aquí al instalarlos en Addons.", 12f)
        }
    }
}
