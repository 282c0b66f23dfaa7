package com.zaldetec.nativa.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.zaldetec.nativa.nav.NavFila
import com.zaldetec.nativa.nav.NavFilaPartida
import com.zaldetec.nativa.ui.App
import com.zaldetec.nativa.ui.Boton
import com.zaldetec.nativa.ui.Chip
import com.zaldetec.nativa.ui.Estilo
import com.zaldetec.nativa.ui.LocalMedidas
import com.zaldetec.nativa.ui.Nota
import com.zaldetec.nativa.ui.Piel
import com.zaldetec.nativa.ui.Texto
import com.zaldetec.nativa.ui.Traducir
import com.zaldetec.nativa.ui.Vista
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun PantallaDeportes(app: App) {
    val medidas = LocalMedidas.current
    val movil = medidas.movil
    val version = Tv.version

    // "Ahora" (seg): se refresca cada minuto.
    val ahora by produceState(initialValue = System.currentTimeMillis() / 1000) {
        // ahora is in seconds, while delay is in milliseconds. The loop ends when the screen
        // leaves composition and its coroutine is cancelled.
        while (true) { delay(60_000); value = System.currentTimeMillis() / 1000 }
    }

    // Partidos de la guía; se recargan al cambiar la versión, cada 10 minutos o los bloqueos de canales/grupos.
    val bloq = Canales.canalesBloqueados()
    val gruposBloq = Canales.gruposBloqueados()
    // The reload key ahora / 600 changes once every 10 minutes, for example 1_000_199 / 600 = 1666
    // and 1_000_200 / 600 = 1667. A change of version or of either blocked set also restarts the
    // load. produceState keeps the previous list while the new one loads, so the spinner appears
    // only on the first load.
    val partidos by produceState<List<Partido>?>(null, version, ahora / (10 * 60), bloq to gruposBloq) {
        value = withContext(Dispatchers.IO) { partidosDeTodos(ahora) }
    }
    // Canales con deporte. Se usan cuando la vista es "Canales", y también como respaldo automático
    // si la pestaña de Programación sale vacía.
    val canalesDeporte by produceState<List<Pair<Long, String>>?>(null, version) {
        value = withContext(Dispatchers.IO) { canalesDeDeporte() }
    }

    val vista = EstadoGuia.vistaDeportes
    // Respaldo automático: sin vista elegida, si no hay programación pero sí canales de deporte,
    // se muestra la vista de Canales.
    val soloCanales = when (vista) {
        "canales" -> true
        "" -> partidos != null && partidos!!.isEmpty() && canalesDeporte != null && canalesDeporte!!.isNotEmpty()
        else -> false
    }
    val deSeleccion = EstadoGuia.filtro
    // Partidos de la pestaña de Programación según el filtro elegido.
    val delDeporte = partidos?.filter { deSeleccion == "todos" || it.deporte == deSeleccion } ?: emptyList()
    // Ids de los canales de la pestaña de Canales según el filtro elegido.
    val idsFiltrados = remember(canalesDeporte, deSeleccion) {
        val canalesFiltrados = (canalesDeporte ?: emptyList()).filter { deSeleccion == "todos" || it.second == deSeleccion }
        canalesFiltrados.map { it.first }.toLongArray()
    }
    val listaPartidos = partidos ?: emptyList()
    val listaCanales = canalesDeporte ?: emptyList()

    Column(Modifier.fillMaxSize().padding(start = medidas.margen.dp, top = if (movil) 6.dp else 18.dp * medidas.escala, end = medidas.margen.dp)) {
        // Cabecera: "Volver" (en móvil), el título y el acceso a la guía.
        NavFila(Modifier.fillMaxWidth(), "deportes arriba", espacio = 14.dp) {
            if (movil) Boton("Volver", { app.atras() }, Icons.AutoMirrored.Filled.ArrowBack, Estilo.ICONO, "deportes: volver")
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!movil) Icon(Icons.Filled.SportsSoccer, null, Modifier.size(26.dp * medidas.escala), tint = Piel.ROSA)
                Texto("Deportes", if (movil) 20f else 24f, Piel.TEXTO, FontWeight.Bold, maxLineas = 1)
            }
            Boton("Guía", { app.ir(Vista.TvGuia("guia")) }, Icons.Filled.CalendarViewWeek, Estilo.CONTORNO, "deportes: guía")
        }
        Nota(if (soloCanales) "Canales de deporte de tus fuentes de TV, por nombre o grupo." else "Según la guía de tus fuentes de TV: próximos 2 días.", 12f)
        Spacer(Modifier.height(6.dp))

        // Vistas Programación / Canales, cada una con cuántos elementos cargaron.
        val tr: (String) -> String = { Traducir.t(it) }
        NavFila(Modifier.fillMaxWidth(), "deportes vista", espacio = 8.dp) {
            Chip(tr("Programación") + " · " + Tv.miles(listaPartidos.size), !soloCanales, { EstadoGuia.vistaDeportes = "prog" }, Icons.Filled.CalendarViewWeek, "deportes: programación", activo = movil)
            Chip(tr("Canales") + " · " + Tv.miles(listaCanales.size), soloCanales, { EstadoGuia.vistaDeportes = "canales" }, Icons.Filled.LiveTv, "deportes: canales", activo = movil)
        }
        Spacer(Modifier.height(6.dp))

        // Deportes presentes en alguna de las dos listas; el conteo es el de la vista actual.
        // Elegir uno vuelve ambas listas al principio.
        NavFilaPartida(Modifier.fillMaxWidth(), "deportes filtros", 8.dp) {
            for ((key, etq) in Deportes.FILTROS) {
                val n = if (key == "todos") listaPartidos.size else listaPartidos.count { it.deporte == key }
                val m = if (key == "todos") listaCanales.size else listaCanales.count { it.second == key }
                if (key == "todos" || n > 0 || m > 0)
                    Chip(tr(etq) + " · " + Tv.miles(if (soloCanales) m else n), deSeleccion == key, {
                        // Both lists go back to row 0, along with their window start. An index
                        // kept from a longer list could otherwise open the window past the end of
                        // the new, shorter list.
                        EstadoGuia.filtro = key
                        EstadoGuia.elegidaDeportes = 0
                        EstadoGuia.ventanaDeportes.primero = 0
                        EstadoGuia.elegidaCanalesDep = 0
                        EstadoGuia.ventanaCanalesDep.primero = 0
                    }, null, "deportes: $key", activo = movil)
            }
        }
        Spacer(Modifier.height(8.dp))

        // Programación o canales según la vista ya decidida (incluido el respaldo al venir vacía la guía).
        val cargado: Any? = if (soloCanales) canalesDeporte else partidos
        // In the fallback case canalesDeporte is already non-null, so the spinner only appears
        // while the chosen view's list is still loading.
        if (cargado == null) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Piel.ROSA, strokeWidth = 2.dp)
        } else if (soloCanales && idsFiltrados.isEmpty()) {
            Texto(if (listaCanales.isEmpty()) "No hay canales de deporte en tus fuentes de TV."
                  else "No hay canales de este deporte.", 14f, Piel.TENUE)
        } else if (soloCanales) {
            // Lista virtualizada de canales; precarga las filas y las guías cerca de la ventana visible.
            val alto = if (movil) 66f else 10f + 60f * medidas.escala
            // coerceIn needs size - 1 >= 0. The branch above has already handled an empty
            // idsFiltrados.
            val sel = EstadoGuia.elegidaCanalesDep.coerceIn(0, idsFiltrados.size - 1)
            val vent = EstadoGuia.ventanaCanalesDep
            // This preloads 5 rows above the window and 25 from its start, for example rows 35..65
            // when primero is 40. At the top of the list the lower bound is negative.
            Canales.precargar(idsFiltrados, vent.primero - 5, vent.primero + 25)
            Canales.precargarGuias(idsFiltrados, vent.primero - 5, vent.primero + 25)
            // Cada fila lleva como número su posición en la lista.
            ListaVentana("deportes", idsFiltrados.size, alto, sel, vent, Modifier.weight(1f).fillMaxWidth(),
                onFoco = { EstadoGuia.elegidaCanalesDep = it },
                onPulsar = { abrirCanal(app, idsFiltrados, it, "dep:$deSeleccion", Deportes.nombreDeGrupo(deSeleccion)) },
                fila = { i, elegida ->
                    val canal = Canales.fila(idsFiltrados[i])
                    if (canal != null) FilaDeCanal(canal, elegida, ahora, medidas.movil, false, i + 1)
                })
        } else if (delDeporte.isEmpty()) {
            Texto(if (listaPartidos.isEmpty()) "No hay deportes en la guía de los próximos días."
                  else "Nada de este deporte en los próximos días.", 14f, Piel.TENUE)
        } else {
            // Lista de alto fijo (virtualizada). La acción principal abre el partido en su canal si está
            // en directo, o su ficha; la secundaria abre siempre la ficha.
            val alto = if (movil) 70f else 12f + 58f * medidas.escala
            // delDeporte is never empty here, because the previous branch catches that case, so
            // the range 0..size-1 is valid.
            val sel = EstadoGuia.elegidaDeportes.coerceIn(0, delDeporte.size - 1)
            val vent = EstadoGuia.ventanaDeportes
            ListaVentana("deportes", delDeporte.size, alto, sel, vent, Modifier.weight(1f).fillMaxWidth(),
                onFoco = { EstadoGuia.elegidaDeportes = it }, onPulsar = { verPartido(app, delDeporte[it], true) },
                onMenu = { verPartido(app, delDeporte[it], false) },
                fila = { i, elegida -> FilaPartido(delDeporte[i], elegida, ahora, movil) })
        }
    }

    // The key becomes true when the first load ends, so the notice is cleared once. Later reloads
    // keep a non-null list, so they do not clear it again.
    LaunchedEffect(partidos != null) { if (partidos != null) app.avisar("") }
    // En la tele, la primera fila de deportes se lleva el foco en cuanto hay lista.
    LaunchedEffect(partidos != null, block = EnfocarDeportes(app, rememberUpdatedState(partidos)))
}

/** Fila de un partido: hora y día, directo/aviso/título, y logo y nombre del canal con el deporte. */
@Composable
private fun FilaPartido(p: Partido, elegida: Boolean, ahora: Long, movil: Boolean) {
    val programa = p.p
    val fila = Canales.fila(p.canal) // null si el canal no está cargado
    // A program counts as live when inicio <= ahora < fin. Because ahora ticks once a minute, the
    // badge can change up to a minute late.
    val live = ahora in programa.inicio until programa.fin
    val cuando = diaDe(programa.inicio, ahora)
    Row(
        Modifier
            .fillMaxSize()
            // Realce de la fila elegida.
            .background(if (elegida) Piel.alfa(Piel.TEXTO, 16) else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.width(if (movil) 58.dp else 76.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Texto(hora(programa.inicio), 15f, if (live) Piel.ROSA else Piel.TEXTO, FontWeight.Bold, maxLineas = 1, traducir = false)
            Texto(cuando.first, 11f, Piel.TENUE, maxLineas = 1, traducir = cuando.second)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (live) Box(Modifier.background(Piel.ROJO, RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) {
                    Texto("EN DIRECTO", 9f, Color.White, FontWeight.Bold) }
                // Campanita si hay un aviso puesto para este programa.
                if (fila != null && AvisosTv.hay(fila, programa))
                    Icon(Icons.Filled.Notifications, null, Modifier.size(13.dp), tint = Piel.ROSA)
                // El título: dos líneas en móvil, una en el resto.
                Texto(programa.titulo, 14f, Piel.TEXTO, FontWeight.SemiBold, maxLineas = if (movil) 2 else 1, traducir = false)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (fila != null && fila.logo.isNotEmpty()) AsyncImage(fila.logo, null, Modifier.size(28.dp, 18.dp))
                // Canal que lo emite y el deporte.
                val etqDeporte = Deportes.FILTROS.firstOrNull { it.first == p.deporte }?.second.orEmpty()
                // When the channel row is missing, the name is empty and the line starts with " ·
                // ".
                Texto(((fila?.nombre) ?: "") + " · " + Traducir.t(etqDeporte), 12f, Piel.TENUE, maxLineas = 1, traducir = false)
            }
        }
    }
}

/** Abre el partido en su canal si está en directo y se pide entrar; si no, su ficha. Avisa si el canal ya no está en las listas. */
private fun verPartido(app: App, p: Partido, entrar: Boolean) {
    // If the row is not loaded yet, the tap does nothing and shows no notice.
    val fila = Canales.fila(p.canal) ?: return // canal aún no cargado
    val real = Canales.enTodos(p.canal)
    // A null result means the channel is no longer in any list. The user is told, and nothing
    // opens.
    if (real == null) { app.avisar("Ese canal ya no está en tus listas."); return }
    val (id, idx) = real
    val live = System.currentTimeMillis() / 1000
    // This uses the current clock rather than the per-minute ahora, with the same bounds: start
    // inclusive, end exclusive.
    if (entrar && p.p.inicio <= live && p.p.fin > live) {
        abrirCanal(app, id, idx, "todos", "Todos")
    } else {
        fichaPrograma(app, fila, p.p, id, idx, "todos", "Todos")
    }
}

/** Hora corta local de un epoch en segundos (00:00..23:59). */
internal fun hora(sec: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sec * 1000))
