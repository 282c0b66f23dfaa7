package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FiltrosEstrenos
import com.zaldetec.nativa.addons.app.estrenos.Paises
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

import java.time.LocalDate

@Composable
private fun CabeceraEstrenos(
    app: App, filtros: FiltrosEstrenos, hoy: LocalDate, hasta: LocalDate,
    cantidad: Int,
) {
    val m = LocalMedidas.current
    // Phones get their own header and return here, so the rest of this function lays out the
    // header for TV and larger screens.
    if (m.movil) { CabeceraMovil(app, filtros, hoy, hasta, cantidad); return }
    val margen = m.margen
    // TV uses a slightly smaller top margin than other screens.
    val padSup = if (m.tv) 14.dp else 18.dp
    Column(
        Modifier.padding(start = margen, end = margen, top = padSup),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Título + acciones globales.
        NavFila(clave = "título estrenos", espacio = if (m.movil) 10.dp else 16.dp) {
            Texto("Calendario", fontSize = if (m.movil) 24f else 26f,
                 color = Piel.TEXTO, fontWeight = FontWeight.Bold)
            Boton("Filtros", onClick = { abrirFiltros(app) }, icono = Icons.Default.FilterList,
                  estilo = Estilo.CONTORNO, compacto = true)
            Boton("Actualizar", onClick = { Estrenos.actualizar(); app.avisar("Actualizando…") },
                  icono = Icons.Default.Refresh, estilo = Estilo.ICONO)
            Boton("Ajustes del addon", onClick = { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                  icono = Icons.Default.Settings, estilo = Estilo.ICONO)
        }
        // Resumen del estado actual.
        val nFiltros = filtros.plataformas.size + filtros.generos.size
        // Null entries are dropped before joining, e.g. "País · rango · 3 estrenos · 2 filtros";
        // the filter count covers only platforms and genres, and that part is left out when the
        // count is zero.
        Texto(
            listOfNotNull(
                Paises.nombre(filtros.paisEfectivo),
                rangoTexto(hoy, hasta),
                if (cantidad == 1) "1 estreno" else "$cantidad estrenos",
                if (nFiltros > 0) if (nFiltros == 1) "1 filtro" else "$nFiltros filtros" else null,
            ).joinToString(" · "), fontSize = 13f, color = Piel.TENUE, maxLines = 2,
        )
        // Barra de fechas dentro de una caja.
        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            CajaChips("Fechas", Modifier.fillMaxWidth()) {
                NavFilaPartida(Modifier.weight(1f), "fechas", 8) {
                    for ((valor, texto) in FiltrosEstrenos.RANGOS) {
                        // Each chip writes a copy of the filters with its own range, and the one
                        // equal to the current range shows as chosen.
                        Chip(texto, filtros.rango == valor, { Estrenos.poner(filtros.copy(rango = valor)) })
                    }
                }
            }
        }
        // Tipo + Disponibilidad
        NavFilaPartida(Modifier.padding(top = 4.dp), "tipo y disponibilidad", 12) {
            CajaChips("Tipo") {
                NavFila(clave = "tipo", espacio = 8.dp) {
                    for ((valor, texto) in listOf("todo" to "Todo", "pelicula" to "Películas", "serie" to "Series")) {
                        Chip(texto, filtros.tipo == valor, { Estrenos.poner(filtros.copy(tipo = valor)) })
                    }
                }
            }
            CajaChips("Disponibilidad") {
                NavFila(clave = "disponibilidad", espacio = 8.dp) {
                    val disp = listOf(
                        "todo" to "Todo",
                        "español" to "Con subtítulos en español",
                        "4k" to "4K disponible",
                        "canónicas" to "Fuentes canónicas compatibles",
                    )
                    // These keys must match the values in disp, or a set flag would never show its
                    // chip as chosen.
                    val marcados = buildSet {
                        if (filtros.conSubtituloEspanol) add("español")
                        if (filtros.conCuatroK) add("4k")
                        if (filtros.conCanonicasCompatibles) add("canónicas")
                    }
                    for ((valor, texto) in disp) {
                        val elegido = if (valor == "todo") marcados.isEmpty() else valor in marcados
                        Chip(texto, elegido, {
                            Estrenos.poner(when (valor) {
                                "español" -> filtros.copy(conSubtituloEspanol = !filtros.conSubtituloEspanol)
                                "4k" -> filtros.copy(conCuatroK = !filtros.conCuatroK)
                                "canónicas" -> filtros.copy(conCanonicasCompatibles = !filtros.conCanonicasCompatibles)
                                else -> filtros.copy(conSubtituloEspanol = false, conCuatroK = false, conCanonicasCompatibles = false)
                            })
                        })
                    }
                }
            }
        }
    }
}
