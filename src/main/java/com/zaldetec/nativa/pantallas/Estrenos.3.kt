package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto

import java.time.LocalDate

/** Cabecera compacta del móvil: título con acciones, resumen de la grilla
 *  y las tiras de chips de fechas y de tipo. */
@Composable
private fun CabeceraMovil(
    app: App,
    estrenos: FiltrosEstrenos,
    inicio: LocalDate,
    fin: LocalDate,
    total: Int,
) {
    val medidas = LocalMedidas.current
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.padding(start = medidas.margen, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Texto("Calendario", 24f, Piel.TEXTO, FontWeight.Bold)
            // The weighted spacer takes the free width, pushing the actions to the right edge.
            Spacer(Modifier.weight(1f))
            NavFila(clave = "título estrenos", indice = 0) {
                Boton("Filtros", { abrirFiltros(app) }, Icons.Filled.FilterList, Estilo.CONTORNO)
                Boton("Actualizar", {
                    // The notice is shown as soon as actualizar returns, without checking any
                    // result.
                    Estrenos.actualizar()
                    app.avisar("Actualizando\u2026")
                }, Icons.Filled.Refresh, Estilo.ICONO)
                Boton("Ajustes del addon", { abrirAjustes(app, "addons", "addon:app:estrenos: rueda") },
                    Icons.Filled.Settings, Estilo.ICONO)
            }
        }
        // Only platforms and genres count as filters; tipo, rango and clases do not. Example: 2
        // platforms and 1 genre give "3 filtros".
        val filtros = estrenos.plataformas.size + estrenos.generos.size
        Box(Modifier.padding(horizontal = medidas.margen)) {
            val pais = Paises.nombre(estrenos.paisEfectivo)
            val rango = rangoTexto(inicio, fin)
            // Only exactly 1 takes the singular; 0 reads "0 estrenos".
            val conteo = if (total == 1) "1 estreno" else "$total estrenos"
            // Zero filters gives null, so listOfNotNull drops that part from the summary.
            val filtrosTexto = filtros.takeIf { it > 0 }?.let { if (it == 1) "1 filtro" else "$it filtros" }
            // País · rango · conteo · filtros activos (los vacíos no se muestran).
            Texto(
                listOfNotNull(pais, rango, conteo, filtrosTexto).joinToString(" \u00b7 "),
                13f,
                Piel.TENUE,
                lineas = 2,
            )
        }
        TiraDeChips("fechas") {
            CajaChips(null) {
                for ((valor, etiqueta) in FiltrosEstrenos.RANGOS) {
                    Chip(etiqueta, estrenos.rango == valor, {
                        // Each chip publishes a copy of the current filters with only rango
                        // replaced; the other fields are kept.
                        Estrenos.poner(estrenos.copy(rango = valor))
                    })
                }
            }
        }
        TiraDeChips("tipo y disponibilidad") {
            CajaChips(null) {
                for ((valor, etiqueta) in listOf(
                    Pair("todo", "Todo"),
                    Pair("pelicula", "Películas"),
                    Pair("serie", "Series"),
                )) {
                    // Tipo is single-choice: a chip is selected only when its value equals
                    // estrenos.tipo.
                    Chip(etiqueta, estrenos.tipo == valor, {
                        Estrenos.poner(estrenos.copy(tipo = valor))
                    })
                }
            }
            CajaChips(null) {
                // Las clases son toggles: tocar una la quita o la agrega.
                for ((valor, etiqueta) in FiltrosEstrenos.CLASES) {
                    Chip(etiqueta, valor in estrenos.clases, {
                        // Clases toggle: a selected value is removed, an unselected one added.
                        // Both branches read the state captured at this composition.
                        val nuevo = if (valor in estrenos.clases) estrenos.clases - valor
                                    else estrenos.clases + valor
                        Estrenos.poner(estrenos.copy(clases = nuevo))
                    })
                }
            }
        }
    }
}
