package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.Estreno
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.correDeLado
import java.time.LocalDate

/** Tira horizontal de días: "Todos los días" + un chip por cada día con su total. */
@Composable private fun TiraDeDias(
    inicio: LocalDate, fin: LocalDate, estrenosPorDia: Map<LocalDate, List<Estreno>>,
    seleccionado: LocalDate?, onSeleccionar: (LocalDate?) -> Unit,
) {
    val m = LocalMedidas.current
    Box(Modifier.fillMaxWidth().padding(horizontal = m.margen)) {
        // Phones drop the label to save width.
        CajaChips(if (m.movil) null else "Día", Modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).correDeLado("días")) {
                NavFila(Modifier.padding(horizontal = 2.dp), "días", espacio = 8.dp) {
                    Chip("Todos los días", seleccionado == null, { onSeleccionar(null) }, Icons.Rounded.CalendarMonth)
                    var d = inicio
                    // Both ends are included, so a Monday-to-Sunday range gives seven chips. If
                    // inicio is after fin, only the all-days chip appears.
                    while (!d.isAfter(fin)) {
                        // A day missing from the map counts as zero.
                        val total = estrenosPorDia[d]?.size ?: 0
                        // Copia fija del día para el clic; `d` sigue avanzando en el bucle.
                        val dia = d
                        // Tapping the day that is already selected clears the filter and goes back
                        // to all days. A day with no releases is shown but cannot be tapped.
                        Chip("$total · ${diaCorto(d)}", seleccionado == d, { onSeleccionar(if (seleccionado == dia) null else dia) },
                            descripcion = "día $d", habilitada = total > 0)
                        d = d.plusDays(1)
                    }
                }
            }
        }
    }
}

/** Un día concreto: cabecera "N · Lunes" + su rejilla de carteles (más reciente primero). */
@Composable private fun UnDia(app: App, dia: LocalDate, estrenos: List<Estreno>) {
    val m = LocalMedidas.current
    Column(Modifier.padding(horizontal = m.margen), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Texto("${estrenos.size} · ${nombreDia(dia)}", tamano = if (m.movil) 16f else 17f, color = Piel.TEXTO,
            peso = FontWeight.Bold, ajustar = false)
        // The grid is still placed below the message, just empty.
        if (estrenos.isEmpty()) Texto("No hay estrenos con estos filtros.", tamano = 14f, color = Piel.TENUE)
        NavRejilla(descripcion = "rejilla del día", gap = m.sepCartel) {
            // Newest first by local date. Sorting builds a new list, so the caller's order is
            // kept.
            for (e in estrenos.sortedByDescending { it.fechaLocal() }) CarteleraCard(app, e)
        }
    }
}
