package com.zaldetec.nativa.pantallas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.zaldetec.nativa.addons.Dedicados
import com.zaldetec.nativa.addons.Disponibles
import com.zaldetec.nativa.catalogo.Obra
import com.zaldetec.nativa.nav.LocalNav
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.Navegador
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.Etiqueta
import com.zaldetec.nativa.ui.Piel

@Composable
fun EtiquetaDisponible(
    tipo: String,
    id: String,
    verdeSiConfirmada: Boolean = true,
    alPulsar: Boolean = true,
) {
    // Clave del título: "movie/<id>" o "tv/<id>".
    val clave = "${if (tipo == "pelicula") "movie" else "tv"}/$id"
    val tieneEnlaces = hayEnlaces(tipo)
    if (!tieneEnlaces && Disponibles.estado(tipo, id) == false) {
        // Sin enlaces y ya se sabe que no está disponible.
        Etiqueta("No disponible", Piel.TENUE, Color(0x22FFFFFF),
            Icons.Rounded.VisibilityOff)
    } else if (Dedicados.tengo(clave)) {
        // Está en los servidores dedicados: no hace falta comprobar nada.
        if (verdeSiConfirmada) {
            Etiqueta("Disponible", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.CheckCircle)
        }
    } else {
        when (Disponibles.estado(tipo, id)) {
            true -> {
                Etiqueta("Disponible", Piel.VERDE, Color(0x1A34D399), Icons.Rounded.CheckCircle)
            }
            false -> {
                Etiqueta("No disponible", Piel.TENUE, Color(0x22FFFFFF),
                    Icons.Rounded.VisibilityOff)
            }
            null -> {
                // Todavía no se sabe: se pregunta solo o a petición del usuario.
                val obra = remember(clave) {
                    // Only type and id carry data. It is remembered per key, so pedir and the
                    // dispose callback receive the same object.
                    Obra(tipo, id, "", null, null, "", 0.0, 0, 0.0, "", emptyList(), "")
                }
                val solo = preguntaSolo()
                // 0 means not asked yet. Automatic mode starts at 1 and fires the query on the
                // first composition.
                val pedir = remember(clave) { mutableStateOf(if (solo) 1 else 0) }
                // Keyed on the counter, so each press disposes the previous query and starts a new
                // one. onDispose also runs when the label leaves the screen.
                if (pedir.value > 0) DisposableEffect(clave, pedir.value) {
                    // A value of 1 is the automatic query, and any later press raises it past 1.
                    // So unraveling is asked for whenever the query comes from the user, or
                    // whenever automatic querying is off.
                    Disponibles.pedir(obra, desenredar = !solo || pedir.value > 1)
                    onDispose { etiquetaDisponibleAlSalir(obra) }
                }
                val comprobando = Disponibles.preguntando(clave)
                // Se preguntó, pero la respuesta no aclaró nada.
                val enDuda = !comprobando && Disponibles.enDuda(clave)
                if (enDuda) Etiqueta("No se ha podido saber", Piel.TENUE,
                    Color(0x22FFFFFF), Icons.Rounded.HourglassEmpty)
                // In automatic mode with no doubt, only the checking label is shown, and nothing
                // once it ends.
                if (solo && !enDuda) {
                    if (comprobando)
                        Etiqueta("Comprobando…", Piel.TENUE, Color(0x22FFFFFF), intermitente = true)
                } else if (!alPulsar) Etiqueta(
                    if (comprobando) "Comprobando…" else "Comprobar disponibilidad",
                    Piel.AMARILLO, Color(0x22FFC107), Icons.Rounded.TravelExplore, intermitente = comprobando)
                else NavFila(etiqueta = "disponibilidad") {
                    Boton(
                        if (pedir.value > 0 && comprobando) "Comprobando…" else "Comprobar disponibilidad",
                        { if (!comprobando) pedir.value += 1 },
                        icono = Icons.Rounded.TravelExplore, estilo = Estilo.CONTORNO,
                        descripcion = "Comprobar disponibilidad", color = Piel.AMARILLO, alAire = true,
                    )
                }
            }
        }
    }
    val nav: Navegador = LocalNav.current
    // This is true once the state is known, either true or false. The effect reruns when that
    // changes.
    val dudosa = Disponibles.estado(tipo, id) != null
    LaunchedEffect(dudosa) { etiquetaDisponibleEfecto(dudosa, nav) }
}
