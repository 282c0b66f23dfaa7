package com.zaldetec.nativa.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldetec.nativa.nav.Dentro
import com.zaldetec.nativa.nav.NavColumna
import com.zaldetec.nativa.nav.NavRejilla
import com.zaldetec.nativa.nav.Tipo
import com.zaldetec.nativa.nav.rememberGrupo
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.LocalEscala
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.correVertical
import com.zaldetec.nativa.ui.hueco
import com.zaldetec.nativa.ui.rebote
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bloque con un texto y, si se da, un contenido debajo. */
@Composable
private fun Modulo(texto: String, modifier: Modifier = Modifier, extra: (@Composable () -> Unit)? = null) {
    Column(
        modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(texto, style = MaterialTheme.typography.bodyLarge)
        extra?.invoke()
    }
}

/**
 * La pantalla «Explorar» entera: panel de filtros y la rejilla con los
 * resultados, con la previa al lado si no es móvil. La lógica vive en
 * [EstadoExplorar] y [Descubridor].
 *
 * Parámetros:
 *   app   : la app; se pasa a los filtros y a la rejilla.
 */
@Composable
fun PantallaExplorar(app: App) {
    val m = LocalMedidas.current; val escala = LocalEscala.current
    // EstadoExplorar is used without being built, so filters and results outlive this composition.
    val e = EstadoExplorar                                 // la caja de trabajo
    val alma = rememberCoroutineScope()                    // para lanzar y cancelar búsquedas
    val previa = remember { Cabecera() }                   // la previa que se reusa
    var pronto by remember { mutableStateOf<Job?>(null) }  // temporizador del debounce
    var tarea by remember { mutableStateOf<Job?>(null) }
    /** Relanza la búsqueda tras pausa (anti-spam por tecleo/selección). */
    fun buscar() {
        if (m.movil) e.abiertos = false       // En móvil el panel cede la pantalla a los resultados.
        pronto?.cancel()
        pronto = alma.launch {
            delay(350L)
            // The turn advances only after the pause, so a keystroke that cancels during the delay
            // leaves the current turn, count and results untouched.
            e.turno++
            val mio = e.turno
            // The list is emptied before the first page arrives, so old and new results never mix.
            e.cuenta = "Buscando..."; e.buscando = true; e.obras.clear()
            try {
                val fuente = Descubridor(e.f).also { e.fuente = it }
                // Stores the filters these results belong to. hayPendiente compares it with the
                // filters being edited.
                e.buscado = e.f
                e.obras += fuente.mas(15)
                // The count uses the singular only for exactly one result. Zero also takes the
                // plural.
                e.cuenta = if (fuente.total == 1) "1 resultado" else "${conMiles(fuente.total)} resultados"
            } catch (t: Throwable) {
                // Only the newest search may clear the state. Cancellation also lands here, and a
                // search cancelled after its own turn++ still owns the turn until the next one
                // passes its delay. Rethrowing keeps the error or cancellation propagating.
                if (e.turno == mio) { e.buscando = false; e.cuenta = ""; e.buscado = null }
                throw t
            } finally {
                // Once a newer search has taken the turn, this one leaves the spinner flag alone.
                if (e.turno == mio) e.buscando = false
            }
        }
    }
    // Before any search, buscado is null and nothing counts as pending. After one, any change to
    // the filters makes the results stale until «Buscar» is pressed again.
    val hayPendiente = e.buscado != null && e.buscado != e.f
    val seMuestra = when {
        e.buscado == null && e.obras.isEmpty() -> "Elige qué buscar (tipo, años, géneros, nota, orden o una persona) y pulsa «Buscar»."
        hayPendiente -> "Pulsa «Buscar» para ver lo que cumple estos filtros."
        // The !buscando check stops "nothing matches" from showing while a search has just emptied
        // the list and is still waiting.
        e.buscado != null && e.obras.isEmpty() && !e.buscando -> "Nada cumple esos filtros."
        else -> ""
    }
    // The callbacks below copy from this snapshot of the filters taken at composition time. Each
    // change starts from what the screen is currently showing.
    val f = e.f
    val hoy = LocalDate.now().year
    // null comes first and means no year limit. It is followed by next year down to 1900, so the
    // list holds hoy − 1900 + 3 entries.
    val anios = listOf(null) + ((hoy + 1) downTo 1900).toList()

  Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
    Column(
        Modifier
            .weight(1f).fillMaxHeight()
            .rebote().correVertical("explorar")
            .hueco()
    ) {
     NavColumna(nombre = "explorar") {
        val grupo = rememberGrupo(Tipo.COLUMNA, "filtros", false, true)
        // ── Panel de filtros ──
        Dentro(grupo) {
            Row(Modifier.fillMaxWidth(),
                Arrangement.spacedBy(m.sep / 2f),
                Alignment.CenterVertically) {
                Boton(variante = VarianteBoton.Relleno, onClick = { e.abiertos = !e.abiertos }) { Icono(Icons.Filled.FilterList) }
                // Resets every filter to its defaults and searches again straight away.
                Atajar({ e.f = FiltrosExplorar(); buscar() }) { Icon(Icons.Filled.Clear, null) }
                Text(e.cuenta, maxLines = 1)
                Boton(variante = VarianteBoton.Relleno, onClick = { buscar() }) { Icono(Icons.Filled.Search) }
            }
            // EXCLUIR EVENTOS + PERSONA
            Fila {
                Modulo("Excluir eventos") {
                    Casilla(checked = f.sinEventos, onChecked = { e.f = f.copy(sinEventos = it); buscar() },
                        label = { Text("Quitar eventos especiales") })
                }
                Modulo("Persona") {
                    Column {
                        emparejado(app, Prop.ACTOR)
                        emparejado(app, Prop.DIRECTOR)
                        emparejado(app, Prop.COMPOSITOR)
                    }
                }
            }
            // GÉNEROS
            Fila {
                Modulo("Géneros (mínimo %)") { Propuneo(::buscar) }
            }
            // AÑOS
            Fila {
                Modulo("Años") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Año mínimo:")
                        Etiqueta(
                            Selector(etiquetaAnio(f.desde), anios, { etiquetaAnio(it) }, { e.f = f.copy(desde = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color, icono = Icons.Filled.FilterList)
                        Text("Año máximo:")
                        Etiqueta(
                            Selector(etiquetaAnio(f.hasta), anios, { etiquetaAnio(it) }, { e.f = f.copy(hasta = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color, icono = Icons.Filled.FilterList)
                    } // /Fila
                } // /Modulo Años
            }  // /Fila Años
            // NOTA
            Fila {
                Modulo("Nota media") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Mínima:")
                        Etiqueta(
                            Selector(etiquetaNota(f.nota), Notas, { if (it == null) "(ninguna)" else Decimales.formatear(it, 1) }, { e.f = f.copy(nota = it); buscar() }),
                            modTexto = Modifier.widthIn(max = m.anchoMaxSelector),
                            variante = VarianteEtiqueta.Color,
                            icono = Icons.Filled.FilterList)
                    } // /Fila
                    Casilla(
                        checked = f.notaVotadas, onChecked = { e.f = f.copy(notaVotadas = it); buscar() },
                        label = { Text("Solo obras valoradas") }
                    )
                }
            }
            // ORDEN
            Fila {
                Modulo("ORDENAR POR") {
                    Row(Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(m.sep / 2f),
                        Alignment.CenterVertically) {
                        Text("Ordenar por"); Ordenar(::buscar, Modifier); Direccion(::buscar)
                    } // /Fila
                }  // /Modulo Orden
            }  // /Fila Orden
            if (seMuestra.isNotEmpty()) Modulo(seMuestra)
        }  // /Dentro

        // ── Rejilla de resultados ──
        Column(Modifier.padding(start = m.margen, top = 6.dp, end = m.margen, bottom = 24.dp)) {
            NavRejilla(nombre = "rejilla", huello = m.sepCartel) {
                items(e.obras) { o ->
                    Cartel(
                        tiras = listaCarteles(o, e.obras, true),
                        panel = { CuerpoCartel(o, e.obras, app) },
                        cuerpo = { Box(Modifier.fillMaxSize()) {
                            Presionador(o.id, false, Forma.ROUNDED, null, o.contenido, previa, Modifier.fillMaxSize())
                            if (!modoTactilPlaySim()) SolapaVolver(o.id, o.contenido, o.titulo, true, LocalMedidas.current.mediopadding, Modifier.align(Alignment.BottomEnd))
                        } },
                        modifier = if (!modoTactilPlaySim()) Modifier.hoverBoton(o.id, o.contenido, o.titulo, true) else Modifier,
                        cartelModifier = Modifier.longPresionar {
                            app.navegarObra(o.contenido, o.obras, o.id)
                        }
                    )
                }
                if (e.fuente?.hayMas ?: false) {
                    item(key = "__mas") {
                        Boton(variante = VarianteBoton.Relleno, onClick = {
                            if (!e.cargando) {
                                alma.launch {
                                    // The finally clears the flag even if loading fails or is
                                    // cancelled, so the button can be used again.
                                    e.cargando = true
                                    try {
                                        // The page is dropped if a new search took the turn while
                                        // it loaded. Otherwise a page from the old filters would
                                        // be appended to the new list.
                                        val mio = e.turno
                                        e.fuente?.mas(15)?.let { pagina -> if (e.turno == mio) { e.obras += pagina } }
                                    } finally { e.cargando = false }
                                }
                            }
                        }) {
                            Text(if (e.cargando) "Cargando…" else "Mostrar más")
                        }
                    }
                }
            }
        }
     }  // /NavColumna
    } // cierre de columna principal
    // The side preview is only shown when not on mobile. It shares the previa instance that the
    // posters' Presionador receives.
    if (!m.movil) PanelPrevia(previa)
  } // cierre de row para pantalla total
}  // /PantallaExplorar
