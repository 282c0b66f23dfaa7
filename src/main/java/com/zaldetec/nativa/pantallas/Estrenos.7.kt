package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.addons.app.estrenos.AddonEstrenos
import com.zaldetec.nativa.addons.app.estrenos.Estrenos
import com.zaldetec.nativa.addons.app.estrenos.FuentePlayMax
import com.zaldetec.nativa.catalogo.Tmdb
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.aEscala
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.rebote
import java.time.LocalDate
import java.util.TreeMap

@Composable
fun PantallaEstrenos(app: App) {
    val filtros = Estrenos.filtros
    val contexto = LocalContext.current
    val medidas = LocalMedidas.current
    val (desde, hasta) = Estrenos.fechas(filtros.rango)

    // null = ver todos los días a la vez.
    var dia by remember { mutableStateOf<LocalDate?>(null) }

    // Se recarga al entrar y al cambiar cualquiera de las claves.
    LaunchedEffect(filtros.paisEfectivo, filtros.rango, "cines" in filtros.clases, filtros.fuera, Tmdb.esLibre, FuentePlayMax.disponible()) {
        // Runs before cargar on every restart of the effect, not just the first entry.
        Estrenos.iniciar(contexto)
        Estrenos.cargar(filtros)
        // El día elegido ya no entra en el rango: se vuelve a ver todos.
        if (dia != null && (dia!! < desde || dia!! > hasta)) dia = null
    }

    val todos = Estrenos.todos
    // Refiltered only when the fetched list or the filters change.
    val lista = remember(todos, filtros) { Estrenos.filtrar(todos, filtros) }
    // Estrenos agrupados por fecha, con los días en orden.
    val porDia = remember(lista) { TreeMap(lista.groupBy { it.fecha }) }

    NavColumna(Modifier.fillMaxSize(), "estrenos") {
        // On non-mobile layouts the header sits above the scrolling box and stays fixed. On mobile
        // it is drawn inside the scrolling column instead, so it scrolls away with the list.
        if (!medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)

        Box(Modifier.weight(1f).fillMaxWidth().rebote().correVertical("estrenos"), contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(bottom = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (medidas.movil) CabeceraEstrenos(app, filtros, desde, hasta, lista.size)
                // The day strip appears only when the range covers more than one day.
                if (desde != hasta) TiraDeDias(desde, hasta, porDia, dia) { dia = it }

                val todosLosDias = dia == null

                // Having no active source is checked first, so its message wins over the loading
                // and empty states.
                if (AddonEstrenos.sinFuentes()) Mensaje("No hay ninguna fuente activa: actívalas en los ajustes del addon (Ajustes → Contenido → Addons → Calendario).")
                else if (lista.isEmpty() && Estrenos.cargando) {
                    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(aEscala(34f)), color = Piel.ROSA, strokeWidth = 3.dp)
                    }
                } else if (lista.isEmpty()) Mensaje(
                    if (todos.isEmpty()) "No ha llegado nada de estas fechas. Prueba con otras o con «Actualizar»." else "No hay estrenos con estos filtros."
                )
                else if (!todosLosDias) {
                    // A selected day with no releases in the filtered list gets an empty list
                    // rather than null.
                    UnDia(app, dia!!, porDia[dia] ?: emptyList())
                } else porDia.entries.forEachIndexed { indice, (fecha, valores) ->
                    key(fecha) {
                    // The row index is passed to sitioDelAnuncio. Tapping the row narrows the view
                    // to that single day.
                    FilaDelDia(app, fecha, valores, sitioDelAnuncio(indice)) { dia = fecha }
                    }
                }

                // Aviso de que siguen llegando estrenos mientras ya hay algunos en pantalla.
                if (lista.isNotEmpty() && Estrenos.cargando) Box(Modifier.padding(start = medidas.margen), contentAlignment = Alignment.TopStart) { Texto("Llegando más…", 12f, Piel.TENUE) }

                PieDeFuentes()
            }
        }
    }
}
